/*
 * Collects static helpers shared across the app: cached access to default shared preferences, a
 * reusable toast, pooled image request objects, text cleanup and font loading. UActivity is a base
 * activity that forwards to these helpers with itself as context and traces each lifecycle
 * callback. Static fields hold the cached preferences, the toast and their owning context, so
 * whichever context called last owns them. Preference writes go through commit, which finishes
 * writing to storage before the setter returns.
 */
package vk.dkondratyev.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedList;

public class U {
	public static final String TAG = "vk";
	public static final String TAGDEBUG = "vkdebug";
	public static final String TAGTRACE = "vktrace";
	public static SharedPreferences sp = null;
	public static Context sp_activity = null;

	//caches
	public static LinkedList<ImageManager.ImageProp> props = new LinkedList<ImageManager.ImageProp>();
	//проперти для imagemenager
	public static ImageManager.ImageProp getImageProp() {
		// Always builds a new ImageProp under the props lock and marks it returning, which is what
		// lets returnImageProp accept it later.
		synchronized (props) {
			ImageManager.ImageProp res = new ImageManager.ImageProp();
			res.returning = true;
			return res;
		}
	}
	/**
	 * Null and props not marked returning are ignored. An accepted prop has its view, url and
	 * bitmap cleared before it is queued in props, so the queue holds no references to views or
	 * images.
	 */
	public static void returnImageProp(ImageManager.ImageProp p) {
		if ( p != null )
			synchronized (props) {
				if ( p.returning ) {
					p.imageView = null;
					p.url = null;
					p.bitmap =  null;
					props.add(p);
				}
			}
	}
	
	
	// sp
	public static SharedPreferences getPrefs(Context ac) {
		// The cached instance is reused only for the same context object; any other context
		// reloads and replaces the cache.
		if (sp == null || sp_activity != ac) {
			sp = PreferenceManager.getDefaultSharedPreferences(ac);
			sp_activity = ac;
		}
		return sp;
	}

	public static SharedPreferences.Editor getPrefsEditor(Context ac) {
		return getPrefs(ac).edit();
	}

	public static boolean getBool(Context ac, String prop, boolean _default) {
		return getPrefs(ac).getBoolean(prop, _default);
	}

	public static int getInt(Activity ac, String prop, int _default) {
		return getPrefs(ac).getInt(prop, _default);
	}

	public static int getInt(Activity ac, String prop) {
		return getInt(ac, prop, 0);
	}

	public static long getLong(Context ac, String prop, long _default) {
		return getPrefs(ac).getLong(prop, _default);
	}

	public static long getLong(Context ac, String prop) {
		return getLong(ac, prop, 0);
	}
	
	/**
	 * s must be non-null. &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
	 */
	public static String parseXmlEncodedString ( String s ) {
		return s.replace("<br>", "\n")
				.replace("&quot;", "\"")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&amp;", "&");
		
	}

	public static String getStr(Context ac, String prop) {
		return getStr(ac, prop, null);
	}

	public static String getStr(Context ac, String prop, String _default) {
		return getPrefs(ac).getString(prop, _default);
	}

	public static void setBool(Activity ac, String prop, boolean val) {
		SharedPreferences.Editor e = getPrefsEditor(ac);
		e.putBoolean(prop, val);
		e.commit();
	}

	public static void setInt(Activity ac, String prop, int val) {
		SharedPreferences.Editor e = getPrefsEditor(ac);
		e.putInt(prop, val);
		e.commit();
	}

	public static void setLong(Context ac, String prop, long val) {
		SharedPreferences.Editor e = getPrefsEditor(ac);
		e.putLong(prop, val);
		e.commit();
	}

	public static void setStr(Context ac, String prop, String val) {
		SharedPreferences.Editor e = getPrefsEditor(ac);
		e.putString(prop, val);
		e.commit();
	}

	/**
	 * Vibrates when the pvibratebuttons preference was never saved, and each call buzzes for 25
	 * ms.
	 */
	public static void vibrate(Activity ac) {
		if (getPrefs(ac).getBoolean("pvibratebuttons", true))
			((Vibrator) ac.getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(25);
	}

	// fullscreen
	public static void updateFullscreenStatus(Activity ac, boolean bUseFullscreen) {
		
		Window x = ac.getWindow();
		int flagfs = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		int flagnfs = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		
		// Each mode adds its own flag and clears the other one, so the two opposite flags are
		// never set together.
		if (bUseFullscreen) {
			x.addFlags(flagfs);
			x.clearFlags(flagnfs);
		} else {
			x.addFlags(flagnfs);
			x.clearFlags(flagfs);
		}
	}

	public static void shake(Activity ac, View v) {
		Animation shake = AnimationUtils.loadAnimation(ac, R.anim.shake);
		v.startAnimation(shake);
	}

	/**
	 * Finds the frame that asked for the trace by starting at stack index 2 and skipping up to
	 * three more frames named trace. This lets wrappers such as UActivity.trace resolve to their
	 * caller. y is that frame, and caller is the method one level further out, so the stack must
	 * hold a frame at i+1.
	 */
	public static void trace(String s, String classname) {
		StackTraceElement[] x = Thread.currentThread().getStackTrace();
		int i = 2;
		if ( x[i].getMethodName().equals("trace") )
			i++;
		if ( x[i].getMethodName().equals("trace") )
			i++;
		if ( x[i].getMethodName().equals("trace") )
			i++;
		StackTraceElement y = x[i];
		String caller = x[i+1].getMethodName();
		String cname = classname;
		if ( cname == null )
			cname = y.getClassName();

		// Class names containing U$U, such as U$UActivity, are dropped. Any other name gets a
		// trailing ". ", so the line reads Class. caller -> method:line.
		if ( cname.contains("U$U") )
			cname = "";
		else
			cname += ". ";
		String traceLine = cname + caller + " -> " + y.getMethodName() + ":"
				+ y.getLineNumber();
	}

	public static void trace(String s) {
	}

	public static void debug(String s) {
	}

	/**
	 * Base activity whose helpers pass this as the context to the matching U methods. Its
	 * lifecycle overrides call trace before delegating to super. The stop, pause and destroy
	 * callbacks also record isFinishing and the changing configurations.
	 */
	public static class UActivity extends Activity {
		public void vibrate() {
			U.vibrate(this);
		}

		public String getStr(String propname, String _default) {
			return U.getStr(this, propname, _default);
		}

		public String getStr(String propname) {
			return U.getStr(this, propname, null);
		}

		public int getInt(String propname, int _default) {
			return U.getInt(this, propname, _default);
		}

		@SuppressWarnings("unused")
		public int getInt(String propname) {
			return U.getInt(this, propname, 0);
		}

		@SuppressWarnings("unused")
		public long getLong(String propname) {
			return U.getLong(this, propname, 0);
		}

		@SuppressWarnings("unused")
		public long getLong(String propname, int _default) {
			// The int default widens to long.
			return U.getLong(this, propname, _default);
		}

		@SuppressWarnings("unused")
		public boolean getBool(String propname, boolean _default) {
			return U.getBool(this, propname, _default);
		}

		@SuppressWarnings("unused")
		public void setBool(String propname, boolean val) {
			U.setBool(this, propname, val);
		}

		@SuppressWarnings("unused")
		public void setInt(String propname, int val) {
			U.setInt(this, propname, val);
		}

		public void setStr(String propname, String val) {
			U.setStr(this, propname, val);
		}

		public void setLong(String propname, long val) {
			U.setLong(this, propname, val);
		}

		public void updateFullscreenStatus(boolean mode) {
			U.updateFullscreenStatus(this, mode);
		}

		public void showMessage(String msg) {
			U.showMessage(this, msg);
		}

		public void showMessage(String msg, int duration) {
			U.showMessage(this, msg, duration);
		}

		public void shake(View v) {
			U.shake(this, v);
		}

		/**
		 * Passes the simple class name, so trace does not read the class from the stack.
		 */
		public void trace(String s) {
			U.trace(s, getClass().getSimpleName());
		}

		public void debug(String s) {
			U.debug(s);
		}

		public void linfo(String s) {
			Log.i("vk", s);
		}

		public void error(String s) {
			Log.e("vk", s);
		}

		public void warn(String s) {
			Log.w("vk", s);
		}

		@Override
		public void onCreate(Bundle saveds) {
			trace(saveds != null ? "bundle" : "new");
			super.onCreate(saveds);
		}
		@Override
		public void onStop() {
			trace("" + isFinishing() + "/" + this.getChangingConfigurations());
			super.onStop();
		}

		@Override
		public void onPause() {
			trace("" + isFinishing() + "/" + this.getChangingConfigurations());
			super.onPause();
		}
		@Override
		public void onResume() {
			trace(null);
			super.onResume();
		}
		@Override
		public void onRestart() {
			trace(null);
			super.onRestart();
		}
		@Override
		public void onStart() {
			trace(null);
			super.onStart();
		}
		@Override
		protected void onDestroy() {
			trace("" + isFinishing() + "/" + this.getChangingConfigurations());
			super.onDestroy();
		}
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			trace(null);
			super.onRestoreInstanceState(savedInstanceState);
		}
		@Override
		protected void onSaveInstanceState(Bundle savedInstanceState) { 
			trace(null);
			super.onSaveInstanceState(savedInstanceState);
		}
		
		/**
		 * A zero anim id falls back to the platform fade-out, and the started animation is
		 * returned to the caller.
		 */
		public static Animation runAnimation( Activity ctx, View target, int anim ) {
			Animation animation = AnimationUtils.loadAnimation(ctx, anim != 0 ? anim :  android.R.anim.fade_out);
			target.startAnimation(animation);
			return animation;
		}

	}

	// toast
	public static Toast message = null;
	public static TextView message_text = null;
	public static Activity message_activity = null;

	public static void showMessage(Activity ac, String s) {
		showMessage(ac, s, Toast.LENGTH_SHORT);
	}

	/**
	 * Reuses one Toast and its inflated toast_layout while calls come from the same activity. A
	 * call from a different activity rebuilds both with that activity's inflater. Only the
	 * duration and text change from one call to the next.
	 */
	public static void showMessage(Activity ac, String s, int duration) {
		if (message == null || message_activity != ac) {
			message_activity = ac;
			message = new Toast(ac);
			LayoutInflater inflater = ac.getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_layout,
					(ViewGroup) ac.findViewById(R.id.toast_layout_root));
			message_text = (TextView) layout.findViewById(R.id.toast_text);
			message.setView(layout);
		}
		message.setDuration(duration);
		message_text.setText(s);
		message.show();
	}
	
	/**
	 * Returns the external font path when external fonts are enabled, otherwise an empty string. A
	 * slash is added only when the folder lacks one, so the defaults give /sdcard/fonts/- and
	 * folder /f/ with font a.ttf gives /f/a.ttf.
	 */
	public static String getFontHash(Activity ac) {
		SharedPreferences x = U.getPrefs(ac);
		boolean pexternalfonts = x.getBoolean("pexternalfonts", false);
		String pefontsfolder = x.getString("pefontsfolder", "/sdcard/fonts");
		String pexternalfont = x.getString("pexternalfont", "-");
		return (pexternalfonts ? pefontsfolder + (pefontsfolder.endsWith("/") ? "" : "/") +  pexternalfont  : "");
	}
	
	/**
	 * Returns null for a null or empty name or for a file that does not exist, so callers must
	 * provide their own fallback.
	 */
	public static Typeface getTypeface(String fname) {
		Typeface typeface = null;
		if ( fname != null && fname.length() != 0  ) {
			File ff = new File(fname);
			if ( ff.exists() ) 
				typeface = Typeface.createFromFile(ff);
		}		
		return typeface;
	}
	
	/**
	 * Turns the keyboard Done or Search action, or an Enter key press, into a click on the view
	 * stored as the text field's tag.
	 */
	public static class SpecialKeyPressedListener implements TextView.OnEditorActionListener {
		/**
		 * Returns the click result, or false when the tag is missing or is not a View, which
		 * leaves the event unconsumed.
		 */
		public boolean pressed(TextView e ) {
			Object tag = e.getTag();
			if ( tag != null && tag instanceof View ) 
				return ((View)tag).performClick();
			return false;
		}
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Enter is matched only on key down, so the paired key up does not click a second
			// time.
			if ( actionId == EditorInfo.IME_ACTION_DONE || 
					actionId == EditorInfo.IME_ACTION_SEARCH || 
					(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
				return pressed(v);
			
			return false;
		}
	}
	
	public static void attachDonePress(EditText et, SpecialKeyPressedListener listener ) {
		et.setOnEditorActionListener(listener);
	}
	
	/**
	 * Keeps only spaces, letters and digits, lowercased and compacted in place in a char copy, so
	 * "Hi, Bob!" gives "hi bob". s must be non-null.
	 */
	public static String cutStupidSymbols( String s) {
		int len = s.length();
		char[] cs = new char[len];
		s.getChars(0, len, cs, 0);
		int goodcounter = 0;
		for (int i=0; i < len; i++) {
			char c = cs[i];
			if ( c == ' ' || Character.isLetterOrDigit(c) ) {
				cs[goodcounter++] = Character.toLowerCase(c);
			}
		}
		return new String(cs,0,goodcounter);
	}
	
	/**
	 * Does nothing when v has no parent, and a parent is assumed to be a ViewGroup.
	 */
	public static void detachFromParent(View v) {
		ViewGroup p = (ViewGroup)v.getParent();
		if ( p != null)
			p.removeView(v);
		
	}
}
