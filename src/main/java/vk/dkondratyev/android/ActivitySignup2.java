/*
 * Second sign-up screen: the user enters the confirmation code sent to the phone stored under
 * "reg_phone" and picks a password, and the screen then registers the account. Text and focus
 * listeners run validateCode and validatePass, which set per-field flags; validateAllOk combines
 * these flags to enable or grey out the go button. Pressing go starts a ConfirmThread, and the
 * get-code button starts a GetCodeThread. Both call Api off the UI thread and post
 * ShowToastRunnable or GetCodeThreadResult back through runOnUiThread. Back, the caption and the
 * back key all reopen ActivitySignup and close this screen.
 */
package vk.dkondratyev.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import vk.dkondratyev.android.Api.ApiResult;
import vk.dkondratyev.android.Api.RequestSend;

public class ActivitySignup2 extends VkActivity
{
	private ImageView back = null;
	private EditText code = null;
	private EditText pass = null;
	private ImageView codeCheck = null;
	private ImageView passCheck = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.sign_up2);

		back = (ImageView) findViewById(R.id.img_reg_back);
		code = (EditText) findViewById(R.id.edit_reg_code);
		pass = (EditText) findViewById(R.id.edit_reg_pass);
		// The typeface is set explicitly, and the typed characters are masked by the
		// transformation method rather than by an input type.
		pass.setTypeface(Typeface.DEFAULT);
		pass.setTransformationMethod(new PasswordTransformationMethod());

		codeCheck = (ImageView) findViewById(R.id.img_reg_code);
		passCheck = (ImageView) findViewById(R.id.img_reg_pass);

		go = (Button) findViewById(R.id.button_reg_go);
		go.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The click re-checks both validation flags, so it starts nothing unless both
				// fields pass; when they pass, the overlay is shown before the background request
				// starts.
				if (validateAllOk())
				{
					fl_reg_progress.setVisibility(View.VISIBLE);
					processRegister(code.getText().toString(), pass.getText().toString(), null);
				}
			}
		});

		getcode = (Button) findViewById(R.id.button_reg_getcode);
		getcode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getCode();
			}
		});

		OnClickListener backlistener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivitySignup2.this.goToPrevStep();
			}
		};

		back.setOnClickListener(backlistener);

		TextView text_reg_caption = (TextView) findViewById(R.id.text_reg_caption);
		text_reg_caption.setOnClickListener(backlistener);

		// Each keystroke re-runs validation, so the go button's look follows the text live.
		code.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				validateCode();
			}
		});

		pass.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				validatePass();
			}
		});

		// The keyboard's Done action on the password field acts like pressing go, including go's
		// validation check; other actions return false and are left to default handling.
		pass.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					go.performClick();
					ret = true;
				}
				return ret;
			}
		});

		fl_reg_progress = (FrameLayout) findViewById(R.id.fl_reg_progress);

		this.progressBar = (ProgressBar) findViewById(R.id.progress_reg);
		this.progressBar.setIndeterminate(true);
		this.progressBar.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.loader_white));

		additionallySetFocusListeners();
		// This call sets the first button look: both flags and prevok start false, so
		// validateAllOk alone would see no change and never call setupGoButton.
		setupGoButton(validateAllOk());
	}

	/**
	 * Guards additionallySetFocusListeners so that repeated calls install the focus listeners only
	 * once.
	 */
	boolean first = true;

	/**
	 * Losing focus re-validates a field, so a field the user left empty also gets the error image;
	 * the text watchers cover edits.
	 */
	public void additionallySetFocusListeners()
	{
		if (first)
		{
			first = false;
			code.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						validateCode();
					}
				}
			});

			pass.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (!hasFocus)
					{
						validatePass();
					}
				}
			});
		}
	}

	/**
	 * Set by validateCode and read by validateAllOk; it stays false until the code field has been
	 * validated at least once.
	 */
	public boolean validateCodeOk = false;

	/**
	 * Accepts a code of two or more characters: e.g. "4" fails and "47" passes. Passing shows the
	 * alphapixel image beside the field, and failing shows the error image.
	 */
	public void validateCode()
	{
		Editable t = code.getText();
		boolean b = t.length() >= 2;
		validateCodeOk = b;
		codeCheck.setImageResource((b) ? R.drawable.alphapixel : R.drawable.img_error);
		validateAllOk();
	}

	public boolean validatePassOk = false;

	/**
	 * The last combined state passed to setupGoButton, so the button is restyled only when the
	 * result flips.
	 */
	boolean prevok = false;

	/**
	 * Returns true only when both the code flag and the password flag are set. As a side effect it
	 * restyles the go button whenever that result differs from prevok.
	 */
	private boolean validateAllOk()
	{
		boolean ret = validateCodeOk && validatePassOk;

		if (ret != prevok)
		{
			prevok = ret;
			setupGoButton(ret);
		}

		return ret;
	}

	/**
	 * Enabled uses the active colour and selector background; disabled uses the greyed colour and
	 * the plain image, and setEnabled(false) stops clicks.
	 */
	private void setupGoButton(boolean b)
	{
		go.setTextColor(getResources().getColor(b ? R.color.color_reg_go : R.color.color_reg_go_disabled));
		go.setBackgroundResource(b ? R.drawable.se_reg_button : R.drawable.img_reg);

		go.setEnabled(b);
	}

	/**
	 * Accepts passwords of six or more characters: e.g. "12345" shows the error image and "123456"
	 * shows the ok image.
	 */
	public void validatePass()
	{
		Editable t = pass.getText();
		boolean b = t.length() >= 6;
		validatePassOk = b;
		passCheck.setImageResource((b) ? R.drawable.img_ok : R.drawable.img_error);
		validateAllOk();
	}

	/**
	 * The back key is consumed and routed to goToPrevStep, so it reopens the first sign-up step
	 * instead of only closing this one.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goToPrevStep();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Shows the pressed back image, opens ActivitySignup with a new intent and finishes this
	 * activity, so the entered code and password are dropped.
	 */
	private void goToPrevStep()
	{
		back.setBackgroundResource(R.drawable.img_back_pressed);

		Intent signup = new Intent();
		signup.setClass(this, ActivitySignup.class);
		this.startActivity(signup);
		this.finish();
	}

	private Button go = null;
	private Button getcode = null;
	private ProgressBar progressBar = null;
	private FrameLayout fl_reg_progress = null;

	/**
	 * Copies the inputs and the stored phone into a ConfirmThread and starts it as a daemon
	 * thread, which does not keep the JVM alive.
	 */
	private boolean processRegister(String code, String pass, String captcha)
	{
		fl_reg_progress.setVisibility(View.VISIBLE);

		ConfirmThread thread = new ConfirmThread();
		thread.pass = pass;
		thread.phone = getStr("reg_phone");
		thread.code = code;
		thread.activity = this;

		thread.setDaemon(true);
		thread.start();

		return false;
	}

	/**
	 * Runs on the UI thread after confirmation: shows the success message, clears the stored first
	 * and last name, saves the phone as the login value and closes the screen.
	 */
	private void onRegisterSuccess()
	{
		showMessage(getString(R.string.lang_reg_ok), Toast.LENGTH_LONG);
		setStr("reg_username", "");
		setStr("reg_surname", "");
		setStr("login", getStr("reg_phone"));
		finish();
	}

	/**
	 * Carries a message from a background thread to the UI thread through runOnUiThread; a null
	 * message shows nothing.
	 */
	public class ShowToastRunnable implements Runnable
	{
		String msg = null;

		@Override
		public void run()
		{
			if (msg != null)
			{
				showMessage(msg);
			}
		}
	}

	public void showCaptcha()
	{

	}

	protected void getCode()
	{
		GetCodeThread thread = new GetCodeThread();
		thread.start();
	}

	/**
	 * Requests a new code off the UI thread and reports the outcome only as a toast; it never
	 * touches the progress overlay.
	 */
	public class GetCodeThread extends Thread
	{
		VkActivity activity = null;
		String code = null;
		String pass = null;
		String captcha = null;
		String name = null;
		String surname = null;
		String phone = null;
		String sid = null;

		Api.RequestSend send = new RequestSend();

		/**
		 * Runs on the thread that creates the object, so the stored values are read before the
		 * background thread starts.
		 */
		public GetCodeThread()
		{
			this.phone = getStr("reg_phone");
			this.name = getStr("reg_username");
			this.surname = getStr("reg_surname");
			this.sid = getStr("reg_sid");
			this.activity = ActivitySignup2.this;
		}

		public void run()
		{
			String msg = null;

			while (true)
			{
				// The same RequestSend is reused across attempts, so its request data is cleared
				// before each call.
				send.request.clear();

				ApiResult result = Api.getInstance().regNewUser(this.phone, this.name, this.surname, this.sid, send);

				if (result != null && result.success())
				{
					if (this.sid != null)
						msg = getString(R.string.lang_get_new_code_ok);
					else
						msg = getString(R.string.lang_unknow_error);

					break;
				}

				// A null result becomes -1, which matches no case and gives the unknown-error
				// message. Error 1112 sleeps three seconds and repeats the request with no cap on
				// attempts; any other code picks a message and stops.
				int error_code = result != null ? result.error_code : -1;
				// retry after a pause on this error
				if (error_code == 1112)
				{
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{

					}

					continue;
				}

				if (error_code == 100)
				{
					msg = getString(R.string.lang_reg_phone_incorrect);
				}
				else if (error_code == 1003)
				{
					msg = getString(R.string.lang_reg_phone_already_reg);
				}
				else if (error_code == 1004)
				{
					msg = getString(R.string.lang_reg_phone_already_use);
				}
				else
				{
					msg = getString(R.string.lang_unknow_error);
				}

				break;
			}

			if (msg != null)
			{
				ShowToastRunnable toast = new ShowToastRunnable();
				toast.msg = msg;
				runOnUiThread(toast);
			}
		}
	}

	/**
	 * Posted by ConfirmThread with value 1 for a confirmed registration and 0 otherwise. A value
	 * of 1 runs onRegisterSuccess; any other value hides the progress overlay so the user can try
	 * again.
	 */
	public class GetCodeThreadResult implements Runnable
	{
		public int value = 0;
		public String comments = null;
		public VkActivity activity = null;

		@Override
		public void run()
		{
			if (value == 1)
			{
				ActivitySignup2.this.onRegisterSuccess();
			}
			else
			{
				fl_reg_progress.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Sends the code and password for the stored phone; processRegister fills the fields before
	 * calling start.
	 */
	public class ConfirmThread extends Thread
	{
		VkActivity activity = null;
		String pass = null;
		String phone = null;
		String code = null;

		Api.RequestSend send = new RequestSend();

		public ConfirmThread()
		{

		}

		public void run()
		{
			boolean res = false;
			String msg = null;

			while (true)
			{
				send.request.clear();

				// API-level success is not enough: the response's "success" field must be 1.
				// optInt gives 0 when that field is absent, so res stays false.
				ApiResult result = Api.getInstance().confirmReg(this.phone, this.code, this.pass, send);
				if (result != null && result.success())
				{
					JSONObject object = result.responseObject;
					int success = object.optInt("success");

					if (success == 1)
						res = true;
					else
						res = false;

					break;
				}

				// Errors 100 and 1110 both show the incorrect-code message; anything else,
				// including a null result read as -1, shows the unknown error. The loop body runs
				// only once, because every path breaks.
				int error_code = result != null ? result.error_code : -1;
				if (error_code == 100 || error_code == 1110)
				{
					msg = getString(R.string.lang_reg_phone_code_incorrect);
				}
				else
					msg = getString(R.string.lang_unknow_error);
				break;
			}

			// msg stays null when the call succeeded, so a reply without success 1 only hides the
			// overlay and shows no toast.
			if (msg != null)
			{
				ShowToastRunnable toast = new ShowToastRunnable();
				toast.msg = msg;
				runOnUiThread(toast);
			}

			// Always posted, so the overlay shown on click is hidden on every failure path.
			GetCodeThreadResult resRunnable = new GetCodeThreadResult();
			resRunnable.value = res ? 1 : 0;
			activity.runOnUiThread(resRunnable);

			Log.i("end", "end");
		}
	}
}
