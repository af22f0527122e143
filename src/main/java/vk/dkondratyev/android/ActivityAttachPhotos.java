/*
 * Full-screen viewer for one image whose address comes in the "url" extra. A daemon LoadThread
 * downloads and decodes it off the UI thread and then posts to the UI thread to hide the progress
 * overlay and show the bitmap. The shared flag tooLate, set in onDestroy, makes a late-finishing
 * thread drop its result. The back arrow and the caption both act as the back key.
 */
package vk.dkondratyev.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ActivityAttachPhotos extends VkActivity {
	private ImageView back = null;
	private String url = null;
    ImageViewTouch mImage;
	private FrameLayout fl_reg_progress;
	private ProgressBar progressBar;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_image);


		back = (ImageView)findViewById(R.id.img_reg_back);
		View.OnClickListener backListener = new View.OnClickListener() {
			public void onClick(View v) {
				back.setBackgroundResource(R.drawable.img_back_pressed);
				onBackPressed();
			}
		};
		back.setOnClickListener(backListener);

		TextView text_reg_caption = (TextView)findViewById(R.id.text_reg_caption);
		text_reg_caption.setOnClickListener(backListener);


		fl_reg_progress = (FrameLayout)findViewById(R.id.fl_dialog_progress); 
		progressBar = (ProgressBar)findViewById(R.id.progress_reg);
	    progressBar.setIndeterminate(true);
	    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_white));

        // Assumes the launching intent carries extras; "url" is read from them.
        Bundle extras = getIntent().getExtras();
        url = extras.getString("url");
        mImage = (ImageViewTouch) findViewById(R.id.image);

	    // The URL must be assigned before start, since run reads it once.
	    loadThread.url = url;
	    loadThread.start();
    }

    public boolean tooLate = false;
    public Bitmap loadedImage = null;
    
    @Override
	public void onDestroy() {
    	tooLate = true;
		super.onDestroy();
	}
    
    /**
     * Returns null when the URL is malformed, the connection fails, or the data cannot be decoded
     * as a bitmap.
     */
    public static Bitmap loadBitmap(String url) { 
		Bitmap r = null;
		URL newurl;
		try {
			newurl = new URL(url);
			InputStream in = newurl.openConnection().getInputStream();
			r = BitmapFactory.decodeStream(in);
			in.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	}
    
    
    public LoadThread loadThread = new LoadThread();
    public class LoadThread extends Thread {
    	public String url = null;
    	
    	public  LoadThread() {
    		// Set in the constructor because the daemon flag can only be changed before the thread
    		// starts.
    		setDaemon(true);
    	}
    	
    	public void run()  {
    		loadedImage = loadBitmap(url);
    		// the activity was destroyed while loading, drop the image
    		if (tooLate) {
    			loadedImage = null;
    		} else {
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fl_reg_progress.setVisibility(View.GONE);
						mImage.setImageBitmap(loadedImage);	
						// Clears the shared field once the view holds the bitmap.
						loadedImage = null;
					}
				});
    		}
    	}
    }
}
