/*
 * Runs the sign-in screen. On creation, a stored access token, secret and non-zero user id are
 * loaded into the Api singleton and the dialogs screen is started without asking for input; the
 * form is still built afterwards. Otherwise the user types a login and password: a text watcher
 * calls validateAll on each change to enable the submit button, and the button hides the keyboard,
 * shows the progress overlay, stores the trimmed login and calls hiApi.Login. The callbacks
 * onLoginStart, onLoginSuccess and onLoginError drive the loader animation and either open the
 * dialogs screen or report the error and hide the overlay.
 */
package vk.dkondratyev.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActivityLogin extends VkActivity {
    /**
     * Created on the first onLoginStart and reused afterwards; the success and error callbacks
     * stop it only if it exists.
     */
    LoaderInstaller loginLoaderHolder = null;
	EditText email = null;
	EditText password = null;
	Button log_in = null;
	LinearLayout registerbox = null;
    TextView regcaption = null;
    TextView hint = null;

    /** progress */
    ImageView loginLoader = null;

	/** animation img color */
	ImageView img_login_password = null;
	ImageView img_login_phone = null;
	ImageView img_login_logo = null;

	@Override
	public void onResume(){

		super.onResume();
		// Refills the login field from the stored value each time the screen comes to the front,
		// so a login stored while it was hidden shows up; the text change also reruns validateAll.
		String e = getStr("login");
		if(e != null) email.setText(e);
	}

    /**
     * Overlay shown when the login button is pressed and hidden again in onLoginError.
     */
    private FrameLayout frameLayoutProgress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);

        /** Progress */
        frameLayoutProgress = (FrameLayout)findViewById(R.id.fl_dialog_progress);
        ProgressBar pb = (ProgressBar)findViewById(R.id.progress_reg);
        pb.setIndeterminate(true);
        pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_white));
        loginLoader = (ImageView)findViewById(R.id.img_login_loader);

        /** animation */
        img_login_logo = (ImageView)findViewById(R.id.img_login_logo);
        img_login_password = (ImageView)findViewById(R.id.img_login2_password);
        img_login_phone = (ImageView)findViewById(R.id.img_login2_phone);

        img_login_logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // Auto sign-in needs all three stored values: a token, a secret and a non-zero uid; a
        // token alone falls through to the form.
        String access_token = getStr("login_acess_token");
        if(access_token != null){
            String secret = getStr("login_secret");
            long uid = getLong("login_uid");
            if(secret != null && uid != 0){
                Api api = Api.getInstance();
                api.setAccessToken(access_token);
                api.setSecret(secret);
                api.setUid(uid);
                VKContest.isLogin = true;
                hiApi.onAppResume();
                Intent intent = new Intent(this, ActivityDialogs.class);
                // onCreate does not return here, so the form below is still set up for this
                // screen.
                startActivity(intent, true);
            }
        }

        email = (EditText)findViewById(R.id.edit_login_phone);
        password = (EditText)findViewById(R.id.edit_login_password);

        // The empty password field uses the default typeface; validateAll switches it to monospace
        // once text is typed and back when it is cleared.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());

        // The stored login is written before the text watcher is attached, so validateAll cannot
        // run while log_in is still null.
        String e = getStr("login");
        if(e != null) email.setText(e);

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasfocus){
                img_login_phone.setImageDrawable(getResources().getDrawable(hasfocus ? R.drawable.img_phone_active : R.drawable.img_phone));
            }
        });

        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasfocus){
                img_login_password.setImageDrawable(getResources().getDrawable(hasfocus ? R.drawable.img_pass_active : R.drawable.img_pass));
            }
        });

        // Done submits only when the button is enabled, but the action is reported as handled in
        // both cases, so the keyboard's default Done behaviour is consumed either way.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (log_in.isEnabled()) log_in.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        TextWatcher validator = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) { validateAll(); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        };
        email.addTextChangedListener(validator);
        password.addTextChangedListener(validator);

        /** save variables */
        log_in = (Button)findViewById(R.id.button_login_submit);
        registerbox = (LinearLayout)findViewById(R.id.ll_login_registerbox);
        regcaption = (TextView)findViewById(R.id.te_login_regcaption);
        hint = (TextView)findViewById(R.id.te_login_hint);

        log_in.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(email.getWindowToken(), 0); // hide keyboard
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0); // hide keyboard

                frameLayoutProgress.setVisibility(View.VISIBLE);

                // The login is trimmed and stored before the request, so it is refilled on the
                // next onCreate or onResume even if sign-in fails; the password is sent as typed
                // and is not stored here.
                String login = email.getText().toString().trim();
                setStr("login", login);
                hiApi.Login(login, password.getText().toString());
            }
        });
        registerbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent signupActivity = new Intent(getBaseContext(), ActivitySignup.class);
                startActivity(signupActivity, false);
            }
        });

        // Swaps colours and background while pressed and restores the colours saved on ACTION_DOWN
        // on ACTION_UP or ACTION_CANCEL. Returning false lets the click listener still fire.
        registerbox.setOnTouchListener(new View.OnTouchListener() {

            ColorStateList csl_reg = null;
            ColorStateList csl_hint = null;

            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        csl_reg = regcaption.getTextColors();
                        csl_hint = hint.getTextColors();

                        regcaption.setTextColor(Color.WHITE);
                        registerbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_singup_background_pressed));
                        hint.setTextColor(Color.WHITE);
                        hint.setShadowLayer(1.2f, 0.0f, 1.2f, Color.BLACK);
                        regcaption.setShadowLayer(1.2f, 0.0f, 1.2f, 0xAA000000);

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        regcaption.setTextColor(csl_reg);
                        hint.setTextColor(csl_hint);
                        registerbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_singup_background));
                        hint.setShadowLayer(1.2f, 0.0f, 1.2f, Color.WHITE);
                        regcaption.setShadowLayer(1.2f, 0.0f, 1.2f, Color.WHITE);
                        break;
                }

                return false;
            }
        });
        // Sets the initial button state, since no text change has fired yet for the values filled
        // in above.
        validateAll();
    }

    /**
     * Enables the submit button only when the login is non-empty and the password has at least 6
     * characters: login "a" with password "12345" stays disabled, while "123456" enables it. The
     * button colour follows the same flag.
     */
    protected void validateAll() {
        boolean enable = (email.getText().length() > 0);

        Editable pt = password.getText();
        enable &= (pt.length() >= 6);
        password.setTypeface(pt.length() > 0 ? Typeface.MONOSPACE : Typeface.DEFAULT);

        log_in.setTextColor(getResources().getColor(enable ? R.color.color_reg_go : R.color.color_reg_go_disabled));
        log_in.setEnabled(enable);
    }

    /**
     * Shows the text in an alert built from the dialog_layout view, with an OK button whose
     * listener does nothing beyond the dialog's own dismissal.
     */
    public void showDialog(String text){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.dialog_layout, null);
        TextView tv = (TextView)v.findViewById(R.id.dialog_text);
        tv.setText(text);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.setView(v);
        alertDialog.show();
    }

	/**
	 * Maps the error code to a message: internet, wrong-password and unknown errors get a dialog,
	 * while a captcha request only gets the lighter showMessage notice. In every case the overlay
	 * is hidden and the loader stopped so the form can be used again.
	 */
	public void onLoginError(String err){
        if(err.equals("internet_error"))
            showDialog(getString(R.string.lang_login_fail));
        else if(err.equals("invalid_client"))
            showDialog(getString(R.string.lang_login_password_error));
        else if(err.equals("need_captcha"))
            showMessage(getString(R.string.lang_need_captcha));
        else
            showDialog(getString(R.string.lang_unknow_error));
        frameLayoutProgress.setVisibility(View.INVISIBLE);
        if (loginLoaderHolder != null) loginLoaderHolder.stop();
	}

	/**
	 * Stops the loader and opens the dialogs screen; the progress overlay is left as it is.
	 */
	public void onLoginSuccess(){
		if (loginLoaderHolder != null) loginLoaderHolder.stop();
		Intent dialogsActivity = new Intent(getApplicationContext(), ActivityDialogs.class);
		startActivity(dialogsActivity, true);
	}

    /**
     * Creates the loader on first use and starts the blue animation on the login loader image.
     */
    public void onLoginStart(){
        if (loginLoaderHolder == null)
            loginLoaderHolder = new LoaderInstaller();
        loginLoaderHolder.start(loginLoader, LoaderInstaller.LoaderType.BLUE);
    }

    public VkActivity getActivity() {
        return this;
    }
}
