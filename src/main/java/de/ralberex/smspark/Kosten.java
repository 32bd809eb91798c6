/*
 * Holds one tariff row as plain strings. The Cursor constructor copies nine named columns from the
 * cursor's current row, sets three date and special-cost fields to empty strings, and leaves
 * ArrayOfCostData, CostData and Id null until their setters run. The setters in the first group
 * trim their input; those in the later group store it unchanged.
 */
package de.ralberex.smspark;

import android.database.Cursor;

public class Kosten implements Comparable<Kosten>, Cloneable {

	private String AutoGenerateForMinutes, Cost, DayWrap, EndTime, MessageTag,

	ParkingTimeInMinutes, StartTime, TypeOfDay, ArrayOfCostData, CostData,
			Id, EndDate, SpecialCost, StartDate, MessagePrefix;

	public Kosten(Cursor cursor) {
		// Reads the row the cursor is positioned on, so the caller must move the cursor before
		// constructing.
		AutoGenerateForMinutes = cursor.getString(cursor.getColumnIndex("AutoGenerateForMinutes"));
		Cost = cursor.getString(cursor.getColumnIndex("Cost"));
		DayWrap = cursor.getString(cursor.getColumnIndex("DayWrap"));
		// These three start as empty strings rather than null, unlike ArrayOfCostData, CostData
		// and Id.
		EndDate = "";
		EndTime = cursor.getString(cursor.getColumnIndex("EndTime"));
		MessageTag = cursor.getString(cursor.getColumnIndex("MessageTag"));
		ParkingTimeInMinutes = cursor.getString(cursor.getColumnIndex("ParkingTimeInMinutes"));
		SpecialCost = "";
		StartDate = "";
		StartTime = cursor.getString(cursor.getColumnIndex("StartTime"));
		TypeOfDay = cursor.getString(cursor.getColumnIndex("TypeOfDay"));
		MessagePrefix = cursor.getString(cursor.getColumnIndex("MessagePrefix"));

	}

	public Kosten() {

	}

	public String getArrayOfCostData() {
		return ArrayOfCostData;
	}

	public void setArrayOfCostData(String ArrayOfCostData) {
		// Trims surrounding whitespace; a null argument throws NullPointerException, as in the
		// other trimming setters.
		this.ArrayOfCostData = ArrayOfCostData.trim();
	}

	public String getCostData() {
		return CostData;
	}

	public void setCostData(String CostData) {
		this.CostData = CostData.trim();
	}

	public String getCost() {
		return Cost;
	}

	public void setCost(String Cost) {
		this.Cost = Cost.trim();
	}

	public String getDayWrap() {
		return DayWrap;
	}

	public void setDayWrap(String DayWrap) {
		this.DayWrap = DayWrap.trim();
	}

	public String getEndTime() {
		return EndTime;
	}

	public void setEndTime(String EndTime) {
		this.EndTime = EndTime.trim();
	}

	public String getMessageTag() {
		return MessageTag;
	}

	public void setMessageTag(String MessageTag) {
		this.MessageTag = MessageTag.trim();
	}

	public String getParkingTimeInMinutes() {
		return ParkingTimeInMinutes;
	}

	public void setParkingTimeInMinutes(String ParkingTimeInMinutes) {
		this.ParkingTimeInMinutes = ParkingTimeInMinutes.trim();
	}

	public String getStartTime() {
		return StartTime;
	}

	public void setStartTime(String StartTime) {
		this.StartTime = StartTime.trim();
	}

	public String getTypeOfDay() {
		return TypeOfDay;
	}

	public void setTypeOfDay(String TypeOfDay) {
		this.TypeOfDay = TypeOfDay.trim();
	}

	/**
	 * Every pair compares as equal, so Collections.sort, being stable, leaves a list of Kosten in
	 * its existing order.
	 */
	@Override
	public int compareTo(Kosten another) {

		return 0;

	}

	/**
	 * Stores the value as given, without the trim the earlier setters apply.
	 */
	public void setAutoGenerateForMinutes(String autoGenerateForMinutes) {
		AutoGenerateForMinutes = autoGenerateForMinutes;
	}

	public String getAutoGenerateForMinutes() {
		return AutoGenerateForMinutes;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getId() {
		return Id;
	}

	public void setEndDate(String endDate) {
		EndDate = endDate;
	}

	public String getEndDate() {
		return EndDate;
	}

	public void setSpecialCost(String specialCost) {
		SpecialCost = specialCost;
	}

	public String getSpecialCost() {
		return SpecialCost;
	}

	public void setStartDate(String startDate) {
		StartDate = startDate;
	}

	public String getStartDate() {
		return StartDate;
	}

	public void setMessagePrefix(String messagePrefix) {
		MessagePrefix = messagePrefix;
	}

	public String getMessagePrefix() {
		return MessagePrefix;
	}

}
