/*
 * Map view that hands every dispatched touch event to its activity's onTouchEventGeo before normal
 * map handling.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class MyMapView extends MapView
{
	/**
	 * Must be set before the first touch arrives.
	 */
	ActivititySelectLocation act = null;
	
	public MyMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		act.onTouchEventGeo(ev);
		return super.dispatchTouchEvent(ev);
	}
}
