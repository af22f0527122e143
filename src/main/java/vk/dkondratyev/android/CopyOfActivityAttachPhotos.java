/*
 * Activity that shows the image view layout without a title bar. It also offers a static helper
 * that downloads a URL and decodes the response into a Bitmap.
 */
package vk.dkondratyev.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CopyOfActivityAttachPhotos extends VkActivity {
    
	ImageViewTouch mImage;
    Button mButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_imageview);
		
		for (StaticClass.Attach b: ActivityMessagesShow.attaches) {
			if (b.type != null && b.type == StaticClass.AttachType.PHOTO) {
			}
		}

	}
	
	/**
	 * Returns null when the URL is malformed, when the connection or read fails, or when the
	 * stream does not decode into a bitmap.
	 */
	static public Bitmap loadBitmap(String url) {
		Bitmap r = null;
		try {
			URL newurl = new URL(url);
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
	
	


}
