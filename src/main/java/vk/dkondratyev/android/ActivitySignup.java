/*
 * Collects a phone number, first name and surname for a new account, validates each field as it is
 * typed or when it loses focus, and submits the registration on a background thread. Name and
 * surname need at least two characters. The phone needs a leading '+' and at least ten characters,
 * then passes a debounced server check run by PhoneThread, whose ok flag gates the go button.
 * Submitting stores the three values through setStr so onCreate can refill the form, and
 * GetCodeThread posts its outcome back to the UI thread, opening ActivitySignup2 on success.
 */
package vk.dkondratyev.android;

import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivitySignup extends VkActivity {
	
	private ImageView back = null;
	
	private EditText phone = null;	
	
	private EditText username = null;
	private EditText surname = null;
	private ImageView phoneCheck = null;
	private ImageView usernameCheck = null;
	private ImageView surnameCheck = null;
	private ProgressBar progressBar = null;
	private FrameLayout fl_reg_progress = null;
	private ProgressBar phoneProgressBar = null;
	private FrameLayout phoneProgressBarFrameLayout = null;
	
	private Button go = null;
	/**
	 * Guards additionallySetFocusListeners so the focus listeners are attached only once.
	 */
	boolean first = true;
	public boolean validatePhoneOk = false;
	public boolean validateNameOk = false;
	public boolean validateSurnameOk = false;
	/**
	 * Last enabled state pushed to the go button; validateAllOk restyles the button only when the
	 * state differs from this.
	 */
	boolean prevok = false;
	
	/**
	 * Started in onCreate as a daemon and again on each resume after a pause. It debounces phone
	 * edits and runs the server check off the UI thread.
	 */
	public PhoneThread phoneThread = new PhoneThread();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_up);        
        
        back = (ImageView) findViewById(R.id.img_reg_back);
                
        phone = (EditText) findViewById(R.id.edit_reg_phone);        
        username = (EditText) findViewById(R.id.edit_reg_name);
        surname = (EditText) findViewById(R.id.edit_reg_surname);
        phoneCheck = (ImageView) findViewById(R.id.img_reg_phone);
        usernameCheck = (ImageView) findViewById(R.id.img_reg_name);
        surnameCheck = (ImageView) findViewById(R.id.img_reg_surname);
        phoneProgressBar = (ProgressBar) findViewById(R.id.progress_reg_phone);
		phoneProgressBarFrameLayout = (FrameLayout) findViewById(R.id.fl_reg_progress_phone);
		
		
        // Daemon so the polling loop does not keep the process alive. The views used by check()
        // are looked up above, before any text listener can call validatePhone.
        phoneThread.setDaemon(true);
        phoneThread.start();
        
        go = (Button) findViewById(R.id.button_reg_go);
        go.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Re-checks the three flags at click time rather than relying only on the button's
				// enabled state.
				if (validateAllOk()) {
					processRegister(phone.getText().toString(), username.getText().toString(), surname.getText().toString(), null);
				}
			}
		});
        
        View.OnClickListener backListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				backPressed();				
			}
		};
		
        back.setOnClickListener(backListener);
        
        TextView text_reg_caption = (TextView) findViewById(R.id.text_reg_caption);
        text_reg_caption.setOnClickListener(backListener);
          
        surname.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				validateSurname();
			}
		});
        
        phone.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				validatePhone();				
			}
		});
        
        username.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				validateName();
			}
		});
                
        surname.setOnEditorActionListener(new TextView.OnEditorActionListener() {					
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ok = false;
				// "Done" on the last field acts like pressing go.
				if (actionId == EditorInfo.IME_ACTION_DONE) {					
					go.performClick();
					ok = true;
				}
				return ok;				
			}
		});
        
		
        
        fl_reg_progress = (FrameLayout) findViewById(R.id.fl_reg_progress);
		progressBar = (ProgressBar) findViewById(R.id.progress_reg);
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_white));
		
		phoneProgressBar.setIndeterminate(true);
		phoneProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_grey));
		
						
		// Setting the saved text fires the text watchers, so restored values are validated at
		// once, including a server phone check. An empty saved phone restores nothing.
		String phonestr = getStr("reg_phone", "");
		if (phonestr.length() > 0) {
			phone.setText(phonestr);
			username.setText(getStr("reg_username", ""));
			surname.setText(getStr("reg_surname", ""));			
		}
		    
		additionallySetFocusListeners();
		// prevok starts false, so a false result from validateAllOk would not restyle the button;
		// this call applies the initial look explicitly.
		setupGoButton(validateAllOk());
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok = false;
		// The back key is consumed and routed through backPressed so the saved form values are
		// cleared too.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backPressed();
			ok = true;
		} else {
			ok = super.onKeyDown(keyCode, event);
		}
		return ok;
	}
    
	/**
	 * Clears the stored form before finishing, so the next visit to this screen starts empty.
	 */
	protected void backPressed() {
		back.setBackgroundResource(R.drawable.img_back_pressed);
		setStr("reg_phone","");
		setStr("reg_username","");
		setStr("reg_surname","");
		finish();
	}
    
    public void additionallySetFocusListeners() {
		if (first) {
		  first = false;
		  
		  
		  
		  // Losing focus re-runs the same validation as typing, so a field left untouched still
		  // shows its mark.
		  surname.setOnFocusChangeListener(new View.OnFocusChangeListener() {						
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateSurname();
				}
			}
		  });
		  
		  phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {						
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						validatePhone();
					}
				}
			  });
		  
		  username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						validateName();
					}				
				}
			});	  
		}
		
	}
    
    
    public void validateName() {   
		Editable t = username.getText();
		// At least two characters: "Al" passes, "A" shows the error mark.
		boolean ok = t.length() >= 2;
		validateNameOk = ok;
		usernameCheck.setImageResource(ok ? R.drawable.img_ok : R.drawable.img_error);
		validateAllOk();
	}
    
    
    public void validatePhone() {		
		Editable t = phone.getText();
		// Local shape check only: "+123456789" has ten characters and a leading '+', so it passes.
		// The go button depends on phoneThread.ok, not on this flag.
		validatePhoneOk = (t.length() >= 10) && t.charAt(0) == '+';
		// Restarts the one-second debounce timer and shows the phone spinner.
		phoneThread.check();		
		validateAllOk();
	}
    
    public void validateSurname() {
		boolean ok = surname.getText().length() >= 2;
		validateSurnameOk = ok;
		surnameCheck.setImageResource(ok ? R.drawable.img_ok : R.drawable.img_error);
		validateAllOk();
	}
    
    public boolean validateAllOk() {
		// The phone part is the server check result held by the current PhoneThread, not the local
		// validatePhoneOk flag.
		boolean ok = phoneThread.ok && validateNameOk && validateSurnameOk;
		if (ok != prevok) {
			setupGoButton(ok);
			prevok = ok;
		}
		return ok;
	}
    
    public void setupGoButton(boolean ok) {
		go.setTextColor(getResources().getColor(ok ? R.color.color_reg_go : R.color.color_reg_go_disabled));
		go.setBackgroundResource(ok ? R.drawable.se_reg_button : R.drawable.img_reg);
		go.setEnabled(ok);
	}
    
    /**
     * Shows the full-screen progress overlay, saves the values and hands the request to
     * GetCodeThread. The return value is always false.
     */
    private boolean processRegister(String phone, String name,  String surname, String captcha) {
		fl_reg_progress.setVisibility(View.VISIBLE);
		
		setStr("reg_username", name);
        setStr("reg_surname", surname);
        setStr("reg_phone", phone);
		
		GetCodeThread thread = new GetCodeThread();
		thread.phone = phone;
		thread.name = name;
		thread.surname = surname;
		thread.captcha = captcha;		
		thread.setDaemon(true);
		thread.start();		
		
		return false;
	}
    
    @Override
	public void onPause() {
    	// Ends the PhoneThread loop at its next pass; onResume starts a new one.
    	phoneThread.exit = true;
		super.onPause();
	}
    
    @Override
	public void onResume() {
		super.onResume();
		// exit is true only after onPause, so the first resume after onCreate does not start a
		// second thread.
		if (phoneThread.exit) {
			phoneThread = new PhoneThread();
			phoneThread.setDaemon(true);
			phoneThread.start();
			// Queues a check for the new thread, since the previous thread's pending request ended
			// with it.
			if (phone.getText().length() > 0) validatePhone();
		}
	}
    
    /**
     * Runs on the UI thread. It acts only if the activity captured by GetCodeThread is still the
     * one HiApi reports as current. A value of 1 opens the next screen; anything else hides the
     * overlay so the user can try again.
     */
    public class GetCodeThreadResult implements Runnable {
    	public int value = 0;
    	public String comments = null;
    	public VkActivity activity = null;
    	
    	@Override
		public void run() {
			 if (activity == HiApi.getInstance().getCurrentActivity()) { 
				 if (value == 1) { 
					 Intent intent = new Intent();
			         intent.setClass(ActivitySignup.this, ActivitySignup2.class);
			         startActivity(intent);			        
			         ActivitySignup.this.finish();			         
		         } else {		        	 
		        	 fl_reg_progress.setVisibility(View.INVISIBLE);					
		         }    				
			 }
		}
    }
    
    public class GetCodeThread extends Thread {
    	    	
    	VkActivity activity = null;
    	String name = null;
		String surname = null;
		String phone = null;
		String captcha = null;
		Api.RequestSend send = new Api.RequestSend();
    	
    	/**
    	 * Captures the activity at construction so the result can be matched against the current
    	 * activity later.
    	 */
    	public GetCodeThread() {
    		activity = ActivitySignup.this;
    	}
    	
		@Override
		public void run() {			
			boolean res = false;
			String msg = null;
			// Loops until success or a non-retryable error. Error 1112 is retried every 3 seconds;
			// a null result counts as error -1 and ends with the unknown-error message. A success
			// without "sid" is also treated as an unknown error.
			while (true) {
				Log.i("name", "name:"+name);
				send.request.clear();
				Api.ApiResult result = Api.getInstance().regNewUser(phone, name, surname, null, send);
				if (result != null && result.success()) {
					String sid = result.responseObject.optString("sid", null);
					if (sid != null) {
						// The session id from the response is stored under "reg_sid" for use after
						// this screen.
						setStr("reg_sid", sid);
						res = true;
					} else {
						msg = getString(R.string.lang_unknow_error);
						res = false;
					}					
					break;
				} else {
					int error_code = result != null ? result.error_code : -1;
					if (error_code == 1112) {
						// retry after a pause
					} else {
						if (error_code == 100) {
							msg = getString(R.string.lang_reg_phone_incorrect);
						} else if (error_code == 1003) {
							msg = getString(R.string.lang_reg_phone_already_reg);
						} else if (error_code == 1004) {
							msg = getString(R.string.lang_reg_phone_already_use);
						} else {
							msg = getString(R.string.lang_unknow_error);
						}
						break;
					}
				}				
				try {
					Thread.sleep(3000);	
				} catch (InterruptedException e) {}				
			}
			
			// The toast is posted before the result runnable, so the message shows even if the
			// activity is no longer current.
			if (msg != null) {
				ShowToastRunnable toast = new ShowToastRunnable();
				toast.msg = msg;			
				runOnUiThread(toast);
			}
			
			GetCodeThreadResult resCode = new GetCodeThreadResult();		
			resCode.value = res ? 1 : 0;		
			resCode.activity = activity;
			activity.runOnUiThread(resCode);			
		}
    	
    }
    
    /**
     * Polls for pending phone checks. Each check() call moves checkAsk forward, and the loop waits
     * until more than 1000 ms have passed since the latest one. For example, edits at t=0 and
     * t=600 set checkAsk to 600, so the check runs only after t=1600, on the text as it is then.
     */
    public class PhoneThread extends Thread {
		
		/**
		 * Volatile because onPause sets it on the UI thread while run() reads it on this thread.
		 */
		public volatile boolean exit = false;
		public volatile boolean check = false;
		public volatile boolean ok = false;
		public volatile long checkAsk = 0;
		public String lastCheck = null;
		public long processingAsk = 0;
		Api.RequestSend send = new Api.RequestSend();
		
		/**
		 * Called on the UI thread. It records the request time, raises the flag and swaps the
		 * check mark for a spinner until a result is posted.
		 */
		public void check() {
			checkAsk = System.currentTimeMillis();
			check = true;
			phoneProgressBarFrameLayout.setVisibility(View.VISIBLE);
			phoneCheck.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void run() {
			while (!exit) {
				if (check) {				
					long ms = System.currentTimeMillis() - checkAsk;
					if (ms > 1000) {
						check = false;
						// Remembers which request is being served. If the user types during the
						// HTTP call, checkAsk changes and the stale result is not shown; the
						// spinner stays up for the newer pass.
						processingAsk = checkAsk;
						String str = phone.getText().toString();
						if (!str.equals(lastCheck)) {
							Log.i("vv","checking phone...");					
							validatePhoneOk = (str.length() >= 10) && str.charAt(0) == '+';
							// Cleared before the network call, so the button stays disabled while
							// a check is in flight.
							ok = false;
							if (validatePhoneOk) {
								ok = checkPhoneHttp(str);
								if (processingAsk == checkAsk) {
									ActivitySignup.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											phoneProgressBarFrameLayout.setVisibility(View.INVISIBLE);
											phoneCheck.setVisibility(View.VISIBLE);
											// Reads ok through the activity's phoneThread field,
											// which after a resume is the newest thread.
											boolean ok = phoneThread.ok;
											phoneCheck.setImageResource(
													ok ? R.drawable.img_ok : R.drawable.img_error);
											validateAllOk();
										}
									});
								}
							} else {
								// A number that fails the local shape check gets the error mark
								// without any network call.
								ActivitySignup.this.runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										
										phoneProgressBarFrameLayout.setVisibility(View.INVISIBLE);
										phoneCheck.setVisibility(View.VISIBLE);
										phoneCheck.setImageResource(R.drawable.img_error);
										validateAllOk();
									}
								});
							}
						}
					}
				} 
			}			
		}
		
		/**
		 * Retries error 1112 every 3 seconds without limit. Any other failure returns false, with
		 * a toast for the already-registered (1003) and already-in-use (1004) codes. It runs on
		 * the polling thread, so the toast is posted to the UI thread.
		 */
		private boolean checkPhoneHttp(String str) {
			boolean ok = false;			
			while (true) {
				send.request.clear();
				Api.ApiResult result = Api.getInstance().checkPhone(str, send);	
				if (result != null && result.success()) {
					ok = true;
					break;
				} else {
					int error_code = result != null ? result.error_code : -1;
					if (error_code == 1112) {
						// retry after a pause
					} else {
						String st = null;
						if (error_code == 1003) {
							st = getString(R.string.lang_reg_phone_already_reg);
						} else if (error_code == 1004) {
							st = getString(R.string.lang_reg_phone_already_use); 
						} 
						if (st != null) {
							ShowToastRunnable toast = new ShowToastRunnable();
							toast.msg = st;			
							runOnUiThread(toast);
						}
						
						break;
					}
				}				
				try {
					Thread.sleep(3000);	
				} catch (InterruptedException e) {}				
			}			
			return ok;
		}
	}
    
	/**
	 * Lets background threads pass a message to showMessage on the UI thread; a null msg is
	 * ignored.
	 */
	public class ShowToastRunnable implements Runnable {
		String msg = null;
		
		@Override
		public void run() {
			if (msg != null) {
				showMessage(msg);
			}
		}		
	}    
}
