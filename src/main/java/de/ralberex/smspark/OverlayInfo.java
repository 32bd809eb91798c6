/*
 * A map overlay that draws a faint circle around a fixed coordinate, converting its radius from
 * meters to pixels, with an optional parking area name beside it, and then the added markers. With
 * radius 0 neither circle nor label is drawn and taps do nothing. The marker value decides whether
 * the label needs a zoom level above 16 and whether a tap selects the area. A selecting tap stores
 * the area in the application object, sets status 2, writes "Karte <city>" to a private file and
 * closes the activity.
 */
package de.ralberex.smspark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class OverlayInfo extends ItemizedOverlay {
	
	/**
	 * Each add calls populate so ItemizedOverlay reads size and createItem again.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	Context context;
	double mLat;
	double mLon;
	int radius;
	Parkplatz parkplatz;
	/**
	 * 0 shows the label only above zoom 16 and makes taps select; any other value always shows it,
	 * and 1 turns tap selection off.
	 */
	int marker = 0;
	
	public OverlayInfo(Drawable defaultMarker, Context _context, double _lat, double _lon ) {
		super(boundCenter(defaultMarker));		
		context = _context;
		mLat = _lat;
		mLon = _lon;
        radius = 0;
        
	}
	
	public OverlayInfo(Drawable defaultMarker, Context _context, double _lat, double _lon, int _radius, Parkplatz _parkplatz ) {
		super(boundCenter(defaultMarker));		
		context = _context;
		mLat = _lat;
		mLon = _lon;
        radius = _radius;
        parkplatz = _parkplatz;       
	}
	
	public OverlayInfo(Drawable defaultMarker, Context _context, double _lat, double _lon, int _radius, Parkplatz _parkplatz, int _marker ) {
		super(boundCenter(defaultMarker));		
		context = _context;
		mLat = _lat;
		mLon = _lon;
        radius = _radius;
        parkplatz = _parkplatz;
        marker = _marker;
	}
	
	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
	@Override
	public int size() {
		return mOverlays.size();
	}
	
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
        Projection projection = mapView.getProjection();        
        Point pt = new Point();
        // GeoPoint takes microdegrees: latitude 52.52 becomes 52520000.
        GeoPoint geo = new GeoPoint((int)(mLat*1E6), (int)(mLon*1E6));
        projection.toPixels(geo, pt);
        
        if(radius!=0){
        	int circleRadius = radius; // change this for radius size
        	Paint innerCirclePaint;
        	
        	innerCirclePaint = new Paint();
        	// Alpha 20 of 255 keeps the fill mostly transparent.
        	innerCirclePaint.setARGB(20, 132,112,255);   // set the color of the circle
        	innerCirclePaint.setAntiAlias(true);
        	
        	 innerCirclePaint.setStyle(Paint.Style.FILL);
            
        	circleRadius = metersToRadius(circleRadius,mapView,mLat);
        	 // convert the meters to pixels
             Paint paint = new Paint();
             paint.setTextAlign(Paint.Align.LEFT);
             paint.setTextSize(16);
             paint.setARGB(255, 0, 0, 0);
             
             canvas.drawCircle(pt.x, pt.y, circleRadius, innerCirclePaint);
             if(marker==0)
             {
            	 KarteParkplaetzeImUmkreisActivity ma = (KarteParkplaetzeImUmkreisActivity) context;
					// For marker 0 the context must be a KarteParkplaetzeImUmkreisActivity, or
					// this cast throws.
					if(ma.getZoomLevel()>16)
						canvas.drawText(parkplatz.getName(), pt.x+25, pt.y, paint);
             }
             else
             {
            	 canvas.drawText(parkplatz.getName(), pt.x+25, pt.y, paint);
             }
		}
		
		
		// Drawn after the circle, so the markers lie on top of it.
		super.draw(canvas, mapView, shadow);

	}
	
	/**
	 * metersToEquatorPixels is exact only at the equator; dividing by cos(latitude) enlarges it,
	 * e.g. at 60° cos is 0.5, so the pixel radius doubles.
	 */
	public static int metersToRadius(float meters, MapView map, double latitude) {
        return (int) (map.getProjection().metersToEquatorPixels(meters) * (1/ Math.cos(Math.toRadians(latitude))));        
   } 
	
	 /**
	  * MODE_PRIVATE replaces the file, so only the last choice is kept; an IOException is ignored.
	  */
	 public void letztenAuswahlScreenUndGewaehlteStadtMerken(){
		// The writer is closed even when a write fails.
		try (OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput("merker.txt", Context.MODE_PRIVATE))) {
			out.write("Karte");
			out.write(" ");
			out.write(parkplatz.getCity());
			out.flush();
			out.close();
		} catch (IOException e) {}
	}	
	
	@Override
	public boolean onTap(int index) {
		
		// Every tap returns true and is consumed, even when marker is 1 or radius is 0 and nothing
		// else happens.
		if(marker!= 1 && radius != 0 )
		{
			MapActivity ma = (MapActivity) context;
			PP_Singleton pp = (PP_Singleton) ma.getApplicationContext();
			pp.setGewaehlterParkplatz(parkplatz);
			pp.setStatus(2);
			letztenAuswahlScreenUndGewaehlteStadtMerken();
			ma.finish();
		}
		
		
		return true;
	}
	
}
