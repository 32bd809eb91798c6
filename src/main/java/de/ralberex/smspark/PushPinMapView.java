package de.ralberex.smspark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/*
 * MapView der Layouts info und karte2. Die Berührungen gehen zusätzlich an einen GestureDetector,
 * dessen Listener die Activity ist (z.B. Doppeltipp zum Zoomen).
 */

public class PushPinMapView extends MapView {

	private GestureDetector gestureDetector;

	public PushPinMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof GestureDetector.OnGestureListener) {
			gestureDetector = new GestureDetector(context, (GestureDetector.OnGestureListener) context);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}
}
