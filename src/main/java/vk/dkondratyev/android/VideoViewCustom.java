package vk.dkondratyev.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that measures to the size set by setDimensions, so the screen can fit the video
 * to its aspect ratio and redo it on rotation.
 */
public class VideoViewCustom extends VideoView
	{
	private int width = 0;
	private int height = 0;
	
	public VideoViewCustom(Context context, AttributeSet attrs)
	  {
	  super(context, attrs);
	  }
	
	public void setDimensions(int width, int height)
	  {
	  this.width = width;
	  this.height = height;
	  requestLayout();
	  }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	  {
	  if(width > 0 && height > 0) setMeasuredDimension(width, height);
	  else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  }
	}
