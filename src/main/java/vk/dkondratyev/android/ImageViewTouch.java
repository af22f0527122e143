/*
 * Three matrices are combined. base fits the bitmap into the view and is rebuilt by fit when a
 * bitmap is set or the view's bounds change. supp holds the user's zoom and pan on top of that.
 * apply sets display, base followed by supp, as the image matrix. The gesture callbacks call
 * zoomTo or panBy, each of which ends in center, which corrects supp before applying it. While a
 * pinch is in progress, the tap and drag detector gets no events.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The full-screen photo view: the bitmap is shown fitted to the view; pinch and double tap zoom
 * it (a double tap animates between fitted and twice the fit), a drag pans it.
 */
public class ImageViewTouch extends ImageView
	{
	/**
	 * The upper bound of the zoom over the fitted size; the lower bound is 1, set in zoomTo.
	 */
	static final float MAX_ZOOM = 4f;
	/**
	 * Length of the double-tap zoom animation, in milliseconds.
	 */
	static final int ZOOM_DURATION = 300;
	
	private final Matrix base = new Matrix();
	private final Matrix supp = new Matrix();
	private final Matrix display = new Matrix();
	private Bitmap bitmap = null;
	private final Easing easing = new Cubic();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	
	public ImageViewTouch(Context context, AttributeSet attrs)
	  {
	  super(context, attrs);
	  setScaleType(ScaleType.MATRIX);
	  
	  scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
	    {
	    @Override
	    public boolean onScale(ScaleGestureDetector detector)
	      {
	      zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
	      return true;
	      }
	    });
	  
	  gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
	    {
	    @Override
	    public boolean onDoubleTap(MotionEvent e)
	      {
	      // Any zoom above the fitted size goes back to 1; otherwise it goes to 2, around the tap
	      // point.
	      zoomAnimated(getScale() > 1f ? 1f : 2f, e.getX(), e.getY());
	      return true;
	      }
	    
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	      {
	      // The distances are the old position minus the new one, so they are negated to make the
	      // picture follow the finger.
	      panBy(-distanceX, -distanceY);
	      return true;
	      }
	    });
	  }
	
	@Override
	public void setImageBitmap(Bitmap bm)
	  {
	  bitmap = bm;
	  super.setImageBitmap(bm);
	  // supp is reset so every new bitmap starts fitted.
	  supp.reset();
	  fit();
	  }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	  {
	  super.onLayout(changed, left, top, right, bottom);
	  // Only a change of bounds rebuilds base. supp, the user's zoom and pan, is kept.
	  if(changed) fit();
	  }
	
	/** the zoom over the fitted size, 1 when fitted */
	public float getScale()
	  {
	  float[] v = new float[9];
	  supp.getValues(v);
	  // supp is only scaled uniformly and translated, so its X scale entry is the zoom factor.
	  return v[Matrix.MSCALE_X];
	  }
	
	private void fit()
	  {
	  base.reset();
	  // Before the first layout the width is 0, so base stays the identity until onLayout calls
	  // fit again.
	  if(bitmap != null && getWidth() > 0 && getHeight() > 0)
	    {
	    // CENTER scales uniformly so the whole bitmap fits and centres it. A 2000x1000 bitmap in a
	    // 1000x1000 view gets scale 0.5 with 250 px left above and below.
	    base.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
	        new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
	    }
	  apply();
	  }
	
	public void zoomTo(float scale, float x, float y)
	  {
	  scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
	  // postScale multiplies the current scale, so the ratio is applied. Going from 2 to 3 uses a
	  // delta of 1.5.
	  float delta = scale / getScale();
	  supp.postScale(delta, delta, x, y);
	  center();
	  }
	
	public void panBy(float dx, float dy)
	  {
	  supp.postTranslate(dx, dy);
	  center();
	  }
	
	private void zoomAnimated(final float target, final float x, final float y)
	  {
	  final float start = getScale();
	  final long startTime = System.currentTimeMillis();
	  post(new Runnable()
	    {
	    public void run()
	      {
	      // t is capped at the duration, so the last frame passes t = ZOOM_DURATION and posts no
	      // further frame.
	      long t = Math.min(ZOOM_DURATION, System.currentTimeMillis() - startTime);
	      zoomTo((float) easing.easeOut(t, start, target - start, ZOOM_DURATION), x, y);
	      if(t < ZOOM_DURATION) post(this);
	      }
	    });
	  }
	
	/** keeps the picture over the view: centred where it is smaller, edge to edge where larger */
	private void center()
	  {
	  if(bitmap != null)
	    {
	    // Maps the bitmap bounds through base and supp to find where the picture lands on the
	    // view, then shifts supp by the correction on each axis.
	    Matrix m = new Matrix(base);
	    m.postConcat(supp);
	    RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    m.mapRect(r);
	    supp.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
	    }
	  apply();
	  }
	
	private static float shift(float start, float end, int size)
	  {
	  // When the picture is narrower than the view, it is centred: a span of 600 starting at 100
	  // in a 1000 view shifts by (1000-600)/2-100 = 100. When it is larger, a gap at the start or
	  // end is closed by moving that edge to the view's edge.
	  if(end - start < size) return (size - (end - start)) / 2 - start;
	  if(start > 0) return -start;
	  if(end < size) return size - end;
	  return 0;
	  }
	
	private void apply()
	  {
	  display.set(base);
	  display.postConcat(supp);
	  setImageMatrix(display);
	  }
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	  {
	  // The scale detector sees every event, so a pinch is noticed even as it starts during a
	  // drag.
	  scaleDetector.onTouchEvent(event);
	  if(!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
	  // Always returns true, so the view keeps receiving the rest of each gesture.
	  return true;
	  }
	}
