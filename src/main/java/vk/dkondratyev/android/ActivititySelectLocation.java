/*
 * Shows a map for picking one point or for displaying a given one. In select mode, which is the
 * default when the intent has no extras, the map centers on the last GPS fix. Touches passed to
 * onTouchEventGeo turn a short tap into a marker through setMarkerTap and a double tap into a zoom
 * through ZoomDoubleTap. The OK button returns the point as decimal-degree strings under "one"
 * (latitude) and "two" (longitude). In view mode the same extras are read in, the marker is shown
 * and OK is hidden.
 */
package vk.dkondratyev.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class ActivititySelectLocation extends MapActivity {
	final String PARAM_SLOT = "";
	private Button buttonOk;
	private ImageView back;
	private FrameLayout fl_reg_progress;
	private ProgressBar progressBar;
	private LocationManager myLocationManager;
	private Drawable marker;
	int slotId = 0;
	MyMapView mv = null;
    boolean premik = false; 
    
	private MapController mc;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		

		setContentView(R.layout.act_select_location);
		
		mv = (MyMapView) findViewById(R.id.geo_map);
		// Gives the map view a reference back to this activity.
		mv.act = this;
		back = (ImageView)findViewById(R.id.img_reg_back);
		View.OnClickListener backListener = new View.OnClickListener() {
			public void onClick(View v) {
				back.setBackgroundResource(R.drawable.img_back_pressed);
				finish();
			}
		};
		
		
		back.setOnClickListener(backListener);
		
		TextView text_reg_caption = (TextView)findViewById(R.id.text_reg_caption);
		text_reg_caption.setOnClickListener(backListener);
		
		fl_reg_progress = (FrameLayout)findViewById(R.id.fl_dialog_progress); 
		progressBar = (ProgressBar)findViewById(R.id.progress_reg);
	    progressBar.setIndeterminate(true);
	    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_white));
	    
		buttonOk = (Button) findViewById(R.id.geo_ok);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// markerTapLatitude stays 0 until setMarkerTap runs, so a nonzero value is taken
				// to mean a point was chosen.
				if (markerTapLatitude != 0)
					sendResult();
				else
					U.showMessage(ActivititySelectLocation.this, getString(R.string.lang_please_select_location));
			}
		});
		
		
		marker = getResources().getDrawable(R.drawable.img_map_location);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());

		// Placeholder at 0,0. In select mode it is never added to the map; it only gives
		// setMarkerTap and onDestroy an overlay to remove.
		markerIL = new InterestingLocations(marker, 0, 0); 
		
		select = true;
		Intent intent = getIntent();
		mc = mv.getController();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// When extras exist but lack "select", getBoolean yields false, so the screen
				// opens in view mode.
				select = extras.getBoolean("select");
				if (!select) {
					String lon = extras.getString("two");	// latitude arrives as "one", longitude as "two"
					String lat = extras.getString("one");
					int latitude = 0;
					int longitude = 0;
					try {
						// Converts decimal degrees to microdegrees, e.g. "37.5" becomes 37500000.
						// If a string is missing or unparsable, the exception leaves markerIL as
						// the 0,0 placeholder, and any coordinate not yet parsed stays 0.
						longitude = (int)(Double.valueOf(lon)*1E6);
						latitude = (int)(Double.valueOf(lat)*1E6);
						markerIL = new InterestingLocations(marker, latitude, longitude);
					} catch (Exception e) {
						;
					}
					if (mc != null) {
						mc.setCenter(new GeoPoint(latitude, longitude));						
						if (markerIL!=null)
							mv.getOverlays().add(markerIL);
						mv.invalidate();
					}
				}
			}
		}
		mv.displayZoomControls(false);
		
		// Added in both modes. onResume enables it and onPause disables it.
		myLocation = new MyLocationOverlay(this, mv);
		mv.getOverlays().add(myLocation);		
		
		if (select) {
			myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Only the GPS provider's cached fix is used; with none, the map keeps its default
			// center.
			Location currentGeolocation = myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (currentGeolocation!=null) {
				mv.getController().setCenter(new GeoPoint((int)(currentGeolocation.getLatitude()*1E6), (int)(currentGeolocation.getLongitude()*1E6)));
			}
		}
				
		buttonOk.setVisibility(select ? View.VISIBLE : View.GONE);

	}

	/**
	 * An overlay holding exactly one item at the given microdegree position. Each new marker
	 * position gets a new instance rather than changing this one.
	 */
	class InterestingLocations extends ItemizedOverlay<OverlayItem> {
	    private List<OverlayItem> locations = new ArrayList<OverlayItem>();
	    private Drawable marker;

	    public InterestingLocations(Drawable defaultMarker, int latitude, int longitude) {
	      super(defaultMarker);
	      this.marker = defaultMarker;

	      GeoPoint myPlace = new GeoPoint(latitude, longitude);

	      locations.add(new OverlayItem(myPlace, "My Place", "My Place"));
	      // Must follow filling the list, because ItemizedOverlay reads items through size and
	      // createItem only when populate is called.
	      populate();
	    }

	    @Override
	    protected OverlayItem createItem(int i) {
	      return locations.get(i);
	    }

	    @Override
	    public int size() {
	      return locations.size();
	    }

	    @Override
	    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	      // Re-anchors the marker so the bottom center of its image sits on the point, replacing
	      // the bounds set in onCreate.
	      boundCenterBottom(marker);

	      // shadow is never drawn
	      super.draw(canvas, mapView, false);
	    }
	}

	private MyLocationOverlay myLocation;
	@Override
	protected void onPause() {
		super.onPause();
		myLocation.disableMyLocation();
	}
	@Override
	protected void onResume() {
		super.onResume();
		myLocation.enableMyLocation();
	}
	/**
	 * Converts the touch pixel to a map point, centers the map there and zooms in one level.
	 */
	public void ZoomDoubleTap(MotionEvent event) {
		Projection proj = mv.getProjection();
		GeoPoint pt = proj.fromPixels((int)event.getX(), (int)event.getY());
		mc.setCenter(pt);
		mc.zoomIn();						
	}
	
	private InterestingLocations markerIL;
	private boolean select;
		
    /**
     * Marks OK as active, converts the touch pixel to microdegrees and stores them for sendResult.
     * It then swaps the old overlay for a new one at that point.
     */
    public void setMarkerTap(MotionEvent event) {
		buttonOk.setTextColor(getResources().getColor(R.color.color_reg_go));
		Projection proj = mv.getProjection();
    	markerLoc = proj.fromPixels((int)event.getX(), (int)event.getY());
    	markerTapLongitude = markerLoc.getLongitudeE6();
    	markerTapLatitude = markerLoc.getLatitudeE6();

		mv.getOverlays().remove(markerIL);
		markerIL = new InterestingLocations(marker, markerTapLatitude, markerTapLongitude);		        
		mv.getOverlays().add(markerIL);
    }
    	
	protected void onDestroy() {
		if (markerIL!=null)
			mv.getOverlays().remove(markerIL);
		super.onDestroy();
	}

	private long systemTime=0;
    public float lastTouchX = 0, lastTouchY = 0; 
    public float lastUpX = 0, lastUpY = 0;
    public long lastTouch = 0;
    public boolean lastDownIsDoubleTap = false;

    /**
     * Splits raw touches into double taps and single taps by timing and movement, always returning
     * false.
     */
    public boolean onTouchEventGeo(MotionEvent event) {
    	switch (event.getAction()) {
    	case (MotionEvent.ACTION_DOWN) :
  		  	// dist measures how far this press is from the previous press, dist2 how far it is
  		  	// from the previous release.
  		  	float diffX = lastTouchX-event.getX();
  		  	float diffY = lastTouchY-event.getY();
  		  	float dist = FloatMath.sqrt(diffX*diffX+diffY*diffY);
  		  	
  		  	diffX = lastUpX-event.getX();
  		  	diffY = lastUpY-event.getY();

  		  	float dist2 = FloatMath.sqrt(diffX*diffX+diffY*diffY);
  		  	
  		  	lastTouchX = event.getX();
  		  	lastTouchY = event.getY();
  		  	lastTouch = System.currentTimeMillis();
    		// systemTime is the time of the last release, and starts at 0 so the first press never
    		// counts as a double tap.
    		long diff = System.currentTimeMillis() - systemTime;
    		// A double tap needs the press within the double-tap timeout of the last release and
    		// both distances under twice the touch slop. For example, with a slop of 8 pixels, a
    		// press 12 pixels away still qualifies.
    		if (diff < ViewConfiguration.getDoubleTapTimeout() && dist < ViewConfiguration.getTouchSlop()*2 && dist2 < ViewConfiguration.getTouchSlop()*2) {
    			ZoomDoubleTap(event);
    			lastDownIsDoubleTap = true;
    		} else { 
    			lastDownIsDoubleTap = false; 			
    		}
		break;
    	case (MotionEvent.ACTION_UP) :
  		 	systemTime = System.currentTimeMillis();
  		 	lastUpX = event.getX();
  		 	lastUpY = event.getY();
  		  	diffX = lastTouchX-lastUpX;
  		  	diffY = lastTouchY-lastUpY;
  		  	dist = FloatMath.sqrt(diffX*diffX+diffY*diffY);
  		  	long timedist = systemTime-lastTouch;
  		  	Log.i("d", dist + " / " + ViewConfiguration.getTouchSlop());
  		 	// A single tap places the marker only in select mode, when the finger moved less than
  		 	// one slop, was held less than the tap timeout, and the press was not the second half
  		 	// of a double tap.
  		 	if (select && dist < ViewConfiguration.getTouchSlop() && timedist < ViewConfiguration.getTapTimeout() && !lastDownIsDoubleTap)
  		 		setMarkerTap(event);        		
  		 	break;
    	}
        return false;
    }

  
	/**
	 * Turns microdegrees back into decimal strings, e.g. 37500000 becomes "37.5". It uses the same
	 * keys that onCreate reads, and relies on markerLoc set by setMarkerTap.
	 */
	private void sendResult() {
		Intent intent = new Intent();
		String longitude = Double.toString(markerLoc.getLongitudeE6()/1E6);
		String latitude = Double.toString(markerLoc.getLatitudeE6()/1E6);

		intent.putExtra("one", latitude);
		intent.putExtra("two", longitude);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
    public GeoPoint markerLoc = null;
    /**
     * 0 means no point chosen yet. The OK button checks this value.
     */
    public int markerTapLatitude = 0;
    public int markerTapLongitude = 0;

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    } 
}
