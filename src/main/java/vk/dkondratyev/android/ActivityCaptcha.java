/*
 * Captcha prompt that another thread can wait on. syncCallCaptcha clears a slot in the static
 * tables slots and slotstates, both of length 7, launches this activity with that slot id and
 * request code 100 + slot, and polls until the slot is flagged done. The activity copies every
 * edit into its slot. Send flags the slot with the text; cancel or back nulls it first. The image
 * downloads in an AsyncTask, and tapping it reloads.
 */
package vk.dkondratyev.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;

public class ActivityCaptcha extends Activity {
	private static final String PARAM_SLOT = "slot";
	private static final String PARAM_REQUEST_ID = "reqid";
	private static final String PARAM_URL = "url";
	private EditText captchaText;
	private ImageView captchaImage;
	private int slotId = 0;
	private String requestId = "";
	private String url = "";
	/**
	 * Last text typed in any captcha screen, shared by all slots; it is also returned in the
	 * result intent.
	 */
	public static String result = null;
	public static String[] slots = new String[7];
	public static boolean[] slotstates = new boolean[7];
	ProgressBar pb =null;
	/**
	 * Blocks the calling thread, checking every 50 ms, until the activity marks the slot done,
	 * then returns its text. It returns null on interrupt or cancel. slot must be 0 to 6, and
	 * resetting it first keeps a previous answer from being returned.
	 */
	public static String syncCallCaptcha(VkActivity me, String urlCaptcha, String reqId, int slot) {
		slots[slot] = null;
		slotstates[slot] = false;
		Intent captchaIntent = getCaptchaIntent(me, urlCaptcha, reqId);
		captchaIntent.putExtra(PARAM_SLOT, slot);
		me.startActivityForResult(captchaIntent, 100+slot, false);
		// blocks until the captcha activity marks the slot as done
		while (!slotstates[slot])
				try {Thread.sleep(50);} catch (InterruptedException e) {return null;}
		return slots[slot];
	}

	public static Intent getCaptchaIntent(Context me, String urlCaptcha, String reqId) {
		Intent captchaIntent = new Intent();
		captchaIntent.setClass(me, ActivityCaptcha.class);
		captchaIntent.putExtra(PARAM_URL, urlCaptcha);
		captchaIntent.putExtra(PARAM_REQUEST_ID, reqId);
		// Default only; syncCallCaptcha overwrites it with the real slot.
		captchaIntent.putExtra(PARAM_SLOT, 0);
		return captchaIntent;
	}
	
	   private Button buttonCancel = null, buttonSend = null; 

	public void doEnterCaptcha () {
		// The slot already holds the typed text from the TextWatcher, so setting the flag releases
		// the waiting caller with that answer.
		slotstates[slotId] = true;
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      	boolean retVal = false;
        switch (keyCode)
        {
                case KeyEvent.KEYCODE_BACK :
                	cancelClick();
                	retVal = true;
                	break;
                default:
                    retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

	private void cancelClick() {
		// The slot is nulled before the flag is set, because the waiting thread reads the slot as
		// soon as it sees the flag.
		slots[slotId] = result = null;
		slotstates[slotId] = true;
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_captcha);

        captchaText = (EditText) findViewById(R.id.edit_captcha);
        captchaImage = (ImageView) findViewById(R.id.img_captcha);
        buttonCancel = (Button)findViewById(R.id.button_captcha_cancel);
        buttonSend = (Button)findViewById(R.id.button_captcha_send);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			cancelClick();
    		}
    	});    
        buttonSend.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Ignores Send while the slot is empty; the button is also disabled in that state.
    			if (slots[slotId] == null || slots[slotId].length()<=0) return;
    			doEnterCaptcha();
    		}
    	});

        pb = (ProgressBar)findViewById(R.id.progress_captcha);
        pb.setIndeterminate(true);
        pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_grey));
	    
        slotId = getIntent().getIntExtra(PARAM_SLOT, 0);
        Log.e("captchaActivity", ""+slotId);
        requestId = getIntent().getStringExtra(PARAM_REQUEST_ID);
        url = getIntent().getStringExtra(PARAM_URL);
        captchaText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	// The keyboard's Done action goes through the same check as Send.
            	if (actionId == EditorInfo.IME_ACTION_DONE) {
            		buttonSend.performClick();
            		return true;
            	}
                return false;
            }
        });
        
        captchaText.addTextChangedListener(new TextWatcher() {
        	// Remembers whether the text was non-empty last time, so the button is restyled only
        	// on a change between empty and non-empty. Typing "a" then "ab" restyles once.
        	boolean prevok = false;
		    public void afterTextChanged(final Editable s) {
	    		slots[slotId] = result = s.toString();
				boolean ok = result.length()>0;
				if (ok!=prevok) {
					buttonSend.setTextColor(getResources().getColor(ok ? R.color.color_reg_go : R.color.color_reg_go_disabled));
					buttonSend.setBackgroundResource(ok ? R.drawable.se_forward_button : R.drawable.img_forward_button);
					prevok = ok;
					buttonSend.setEnabled(ok);
				}
		    }
		    public void  beforeTextChanged (CharSequence s, int start, int count, int after) {		    	
		    }
		    public void  onTextChanged (CharSequence s, int start, int before, int count) {		    	
		    }
		});

        captchaImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshCaptcha(url, requestId);
			}
		});
    
        refreshCaptcha(url, requestId);
    }

	protected void refreshCaptcha(String url, String requestId) {
		// Hides the old image and shows the spinner until onPostExecute swaps them back.
		captchaImage.setVisibility(View.GONE);
		pb.setVisibility(View.VISIBLE);
		new DownloadImageTask(captchaImage).execute(url); 
	}    	
	
	    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	        ImageView bmImage;
	
	        public DownloadImageTask(ImageView image) {
	            this.bmImage = image;
	        }
	
	        protected Bitmap doInBackground(String... urls) {
	            String urldisplay = urls[0];
	            Bitmap bitmap = null;
	            try {
	                InputStream in = new java.net.URL(urldisplay).openStream();
	                bitmap = BitmapFactory.decodeStream(in);
	                in.close();
	            } catch (Exception e) {
	                Log.e("Error", e.getMessage());
	                e.printStackTrace();
	            }
	            return bitmap;
	        }
	
	        protected void onPostExecute(Bitmap result) {
				// Scales to a width of 400 before display, and the result is checked for null
				// afterwards. captchaImage and bmImage are the same view here.
				result = ImageManager.getInstance().resizeToWidth(result, 400);
				captchaImage.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
	            if (result == null)
	            	bmImage.setImageResource(R.drawable.img_error);
	            else
	            	bmImage.setImageBitmap(result);
	        }
	    }
}
