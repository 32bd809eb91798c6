/*
 * Drives the end-time and price calculation of ParkenActivity with tariff lists built in the test,
 * and checks the end instant, the chosen tariff and the shown text. The helper calculate places a
 * zone holding the tariffs in the activity's private selected-zone field. It clears the previously
 * chosen tariff, sets the duration filter and the reference time, runs the calculation, and reads
 * the end instant back from the application object. Expected times are built from the clock a
 * moment apart from the code's own now, so assertAbout compares them within one minute.
 */
package de.ralberex.smspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.Spinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// The rules of duration and price: conversions, day type, paid slot, DayWrap, next paid day
@RunWith(RobolectricTestRunner.class)
public class PriceRulesTest {

	/**
	 * The order fixes each day type's price in everyDay: Workday 1.00, Saturday 2.00, Sunday 3.00,
	 * Holiday 4.00. That is why the holiday case expects "4,00 €".
	 */
	private static final String[] TYPES = { "Workday", "Saturday", "Sunday", "Holiday" };
	private AppRun run;
	private ParkenActivity parken;

	@Before
	public void start() {
		// The service is stopped before the run starts, so the run begins without the parking
		// service reachable.
		AppRun.stopParkService();
		run = AppRun.start();
		parken = run.parken();
	}

	/**
	 * Minutes are not zero-padded, so 9:05 gives "9:5", and tariff start and end strings built
	 * with it have that form.
	 */
	private static String hhmm(Calendar cal) {
		return cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
	}

	private static Calendar nowPlusMinutes(int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, minutes);
		return cal;
	}

	/**
	 * The message tag is "." plus the minutes, so a 60-minute tariff gets ".60" and a 120-minute
	 * one ".120", as later getMessageTag checks expect.
	 */
	private static Kosten kosten(String type, String start, String end, String wrap, String minutes, String cost) {
		Kosten k = new Kosten();
		k.setTypeOfDay(type);
		k.setStartTime(start);
		k.setEndTime(end);
		k.setDayWrap(wrap);
		k.setParkingTimeInMinutes(minutes);
		k.setCost(cost);
		k.setMessageTag("." + minutes);
		return k;
	}

	// the tariff for every day type, so that any day finds one
	private static List<Kosten> everyDay(String start, String end, String wrap, String minutes) {
		List<Kosten> list = new ArrayList<Kosten>();
		for (int i = 0; i < TYPES.length; i++) {
			// The cost is the position plus one, so the price shown reveals which day type was
			// chosen.
			list.add(kosten(TYPES[i], start, end, wrap, minutes, (i + 1) + ".00"));
		}
		return list;
	}

	private long calculate(List<Kosten> tariffs, String minutes) {
		Parkplatz zone = new Parkplatz();
		zone.setKosten(tariffs);
		ReflectionHelpers.setField(parken, "gewaehlterParkplatz", zone);
		// Cleared so that the tariff read after the call is the one this calculation chose, not
		// one left from an earlier call in the same test.
		parken.gewaehlteKosten = null;
		parken.filterStringPTIM = minutes;
		// The reference time is taken fresh on each call, so every calculation measures from the
		// current clock.
		parken.tempCalendar = Calendar.getInstance();
		parken.zeitPlusKostenBerechnungUndAusgabe();
		return run.app.getZeitpunktEndeParkdauer();
	}

	/**
	 * The tolerance is strictly under 60000 ms, one minute either way.
	 */
	private static void assertAbout(Calendar expected, long actual) {
		assertTrue("expected " + expected.getTime() + " got " + new java.util.Date(actual),
				Math.abs(expected.getTimeInMillis() - actual) < 60000);
	}

	/**
	 * Seconds and milliseconds keep their current values; assertAbout's one-minute margin absorbs
	 * them.
	 */
	private static Calendar dayStart(int daysAhead) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, daysAhead);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		return cal;
	}

	@Test
	public void durationTextConvertsBackAndForth() {
		// 21665 is 2 × 10080 + 1440 + 60 + 5, and 4440 is 3 × 1440 + 120. Units with a zero count
		// are left out, and each text must convert back to the same minutes.
		String[][] cases = { { "21665", "2 Wochen 1 Tag 1 Stunde 5 Minuten" }, { "10080", "1 Woche" },
				{ "4440", "3 Tage 2 Stunden" }, { "45", "45 Minuten" } };
		for (String[] c : cases) {
			assertEquals(c[1], parken.PTIMKonvertieren(c[0]));
			assertEquals(c[0], parken.ZurueckInPTIMKonvertieren(c[1]));
		}
	}

	@Test
	public void tariffFollowsDayTypeAndHolidayOfTheGeocodedState() {
		// The expected state for this fix is Berlin, the Bundesland the holiday query below uses.
		run.fix(52.4500, 13.3000);
		String today = DateFormat.getDateInstance().format(new java.util.Date());
		Cursor c = PP_Singleton.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT * FROM feiertage WHERE Tag = ? AND Bundesland = ?", new String[] { today, "Berlin" });
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String dayOfWeek = day == Calendar.SUNDAY ? "Sunday" : day == Calendar.SATURDAY ? "Saturday" : "Workday";
		// A holiday row for today takes precedence over the weekday.
		String expected = c.getCount() > 0 ? "Holiday" : dayOfWeek;
		c.close();
		calculate(everyDay("00:00", "24:00", "false", "1"), "1");
		assertEquals(expected, parken.gewaehlteKosten.getTypeOfDay());

		ContentValues holiday = new ContentValues();
		holiday.put("Tag", today);
		holiday.put("Bundesland", "Berlin");
		// With a holiday row for today, the Holiday tariff must win on any weekday. It is fourth
		// in TYPES, so it costs 4.00, shown with a decimal comma.
		PP_Singleton.getDbHelper().getWritableDatabase().insert("feiertage", null, holiday);
		calculate(everyDay("00:00", "24:00", "false", "1"), "1");
		assertEquals("Holiday", parken.gewaehlteKosten.getTypeOfDay());
		assertEquals("4,00 €", parken.kostString);

		// at sea the Geocoder knows no address, so no state's holiday applies
		ReflectionHelpers.setField(parken, "gewaehlterParkplatz", null);
		// The Berlin holiday row inserted above stays in the table, yet the expected type is the
		// plain weekday.
		run.fix(54.5000, 3.0000);
		calculate(everyDay("00:00", "24:00", "false", "1"), "1");
		assertEquals(dayOfWeek, parken.gewaehlteKosten.getTypeOfDay());
	}

	@Test
	public void costPeriodOverTheYearEndHoldsTheWinterDays() {
		Kosten winter = kosten("Workday", "00:00", "24:00", "false", "60", "1.00");
		winter.setStartDate("1.11.");
		winter.setEndDate("28.2.");
		Parkplatz zone = new Parkplatz();
		zone.setKosten(List.of(winter));
		// Only month and day are changed, so both dates keep the current year. The winter period
		// 1.11. to 28.2. must match 15 December across the year end and not match 15 July.
		Calendar december = Calendar.getInstance();
		december.set(Calendar.MONTH, Calendar.DECEMBER);
		december.set(Calendar.DAY_OF_MONTH, 15);
		Calendar july = (Calendar) december.clone();
		july.set(Calendar.MONTH, Calendar.JULY);
		assertEquals(List.of(winter), zone.getKostenForDate(december));
		assertEquals(List.of(), zone.getKostenForDate(july));
	}

	@Test
	public void endTimeBeforeInsideAndAfterThePaidSlot() {
		// The slot starts one minute ahead, so the one-minute ticket runs from the slot start and
		// ends at start + 1.
		Calendar start = nowPlusMinutes(1);
		Calendar expected = (Calendar) start.clone();
		expected.add(Calendar.MINUTE, 1);
		assertAbout(expected, calculate(everyDay(hhmm(start), "24:00", "false", "1"), "1"));

		// Inside a slot covering the whole day, the ticket simply ends one minute from now.
		assertAbout(nowPlusMinutes(1), calculate(everyDay("00:00", "24:00", "false", "1"), "1"));

		// Reset so that the toast checked below can only come from this calculation.
		ShadowToast.reset();
		// The slot ended a minute ago and every day type has one, so the next paid time is 00:00
		// tomorrow. The end is then 00:01, and the free-parking toast is shown.
		expected = dayStart(1);
		expected.add(Calendar.MINUTE, 1);
		assertAbout(expected, calculate(everyDay("00:00", hhmm(nowPlusMinutes(-1)), "false", "1"), "1"));
		assertEquals(parken.getString(R.string.kostenlosesParkenToast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dayWrapCarriesTheRestIntoTheNextSlotOrStopsAtTheSlotEnd() {
		Calendar end = nowPlusMinutes(2);
		// The paid minutes are counted in whole clock minutes from now to the slot end, normally
		// 2, so rest is normally 58. For example, at 10:15:50 the end is 10:17:50, giving 2 paid
		// minutes and a rest of 58.
		int rest = 60 - ((end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE))
				- (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE)));
		Calendar slotEnd = Calendar.getInstance();
		slotEnd.set(Calendar.HOUR_OF_DAY, end.get(Calendar.HOUR_OF_DAY));
		slotEnd.set(Calendar.MINUTE, end.get(Calendar.MINUTE));
		// Without DayWrap the 60-minute ticket stops at the slot end, 10:17 in the example.
		assertAbout(slotEnd, calculate(everyDay("00:00", hhmm(end), "false", "60"), "60"));

		Calendar expected = dayStart(1);
		expected.add(Calendar.MINUTE, rest);
		// With DayWrap the 58 remaining minutes continue from the next slot at 00:00 tomorrow,
		// ending at 00:58.
		assertAbout(expected, calculate(everyDay("00:00", hhmm(end), "true", "60"), "60"));
	}

	@Test
	public void durationOverOneDayWithAndWithoutDayWrap() {
		// 2880 minutes are two days. With DayWrap across full-day slots, the end is exactly now
		// plus two days.
		assertAbout(nowPlusMinutes(2880), calculate(everyDay("00:00", "24:00", "true", "2880"), "2880"));
		// Without DayWrap the end is midnight two days ahead instead of now + 2880.
		assertAbout(dayStart(2), calculate(everyDay("00:00", "24:00", "false", "2880"), "2880"));
		String text = ((android.widget.TextView) parken.findViewById(R.id.textViewParkdauerUndKosten)).getText().toString();
		assertTrue(text, text.startsWith("gültig bis ") && text.endsWith(" Uhr - 1,00 €"));
	}

	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday); index 0 is
	 * padding.
	 */
	private static final String[] NAMES = { "", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

	// a weekday two or more days ahead, so that no tariff named after it is today's
	private static Calendar paidWeekday() {
		// For example, on a Thursday dayStart(2) is Saturday, which the loop advances to Monday at
		// 00:00.
		Calendar day = dayStart(2);
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		return day;
	}

	private void assertEndText(Calendar day, String time, String price) {
		String[] german = { "", "Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag" };
		String text = ((android.widget.TextView) parken.findViewById(R.id.textViewParkdauerUndKosten)).getText().toString();
		// The day and month are not zero-padded, and the weekday name uses the same DAY_OF_WEEK
		// indexing as NAMES.
		assertEquals("gültig bis " + german[day.get(Calendar.DAY_OF_WEEK)] + ", " + day.get(Calendar.DAY_OF_MONTH) + "."
				+ (day.get(Calendar.MONTH) + 1) + "." + day.get(Calendar.YEAR) + ", " + time + " Uhr - voraussichtlich " + price, text);
	}

	@Test
	public void nextPaidDayIsFoundByWeekdayName() {
		Calendar day = paidWeekday();
		List<Kosten> tariffs = new ArrayList<Kosten>();
		tariffs.add(kosten(NAMES[day.get(Calendar.DAY_OF_WEEK)], "10:00", "18:00", "false", "60", "1.00"));
		// The day's minute is 0 from dayStart, so this is 11:00: the 10:00 slot start plus the 60
		// paid minutes.
		day.set(Calendar.HOUR_OF_DAY, 11);

		assertAbout(day, calculate(tariffs, "60"));
		assertEndText(day, "11:00", "1,00 €");
	}

	@Test
	public void durationWithNoTariffTodayAfterAnotherPriceTakesTheNextPaidDay() {
		// A first calculation leaves a chosen tariff and price behind, which the spinner selection
		// below must replace.
		calculate(everyDay("00:00", "24:00", "false", "60"), "60");
		Calendar day = paidWeekday();
		Parkplatz zone = new Parkplatz();
		List<Kosten> tariffs = new ArrayList<Kosten>();
		tariffs.add(kosten(NAMES[day.get(Calendar.DAY_OF_WEEK)], "10:00", "18:00", "false", "60", "1.00"));
		// Two tariffs for the same weekday: position 1 of the duration spinner is the 120-minute
		// one at 2.00, as the ".120" tag check confirms.
		tariffs.add(kosten(NAMES[day.get(Calendar.DAY_OF_WEEK)], "10:00", "18:00", "false", "120", "2.00"));
		zone.setKosten(tariffs);
		ReflectionHelpers.setField(parken, "gewaehlterParkplatz", zone);
		parken.setupSpinnerParkdauer();
		((Spinner) parken.findViewById(R.id.spinnerParkdauer)).setSelection(1, false);
		// Lets the spinner's selection callback run before the end time is read.
		AppRun.idle();

		// 10:00 plus 120 minutes gives 12:00 on that weekday.
		day.set(Calendar.HOUR_OF_DAY, 12);
		assertAbout(day, run.app.getZeitpunktEndeParkdauer());
		assertEndText(day, "12:00", "2,00 €");
		assertEquals(".120", run.app.getMessageTag());
	}

	@Test
	public void endTextForTodayAndAnotherDay() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 9);
		today.set(Calendar.MINUTE, 5);
		// For today only the time is shown; the hour is unpadded but the minutes keep two digits.
		assertEquals("heute, 9:05 Uhr", parken.ParkEndeKonvertieren(today));
		Calendar other = Calendar.getInstance();
		other.set(2027, Calendar.JANUARY, 5, 15, 30);
		// Only the day of year is compared, so on any 5 January the date moves to the 6th and no
		// "heute" text appears. In 2027, 5 January is a Tuesday and the 6th a Wednesday.
		if (other.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			other.set(2027, Calendar.JANUARY, 6, 15, 30);
		}
		String weekday = other.get(Calendar.DAY_OF_MONTH) == 5 ? "Dienstag" : "Mittwoch";
		assertEquals(weekday + ", " + other.get(Calendar.DAY_OF_MONTH) + ".1.2027, 15:30 Uhr", parken.ParkEndeKonvertieren(other));
	}
}
