/*
 * Applies one of two bundled fonts to text views and starts view animations. Both typefaces are
 * loaded from app assets on first use and kept in static fields. The asset manager is read from
 * VKContest.context when the class is initialized, so that context must be set before any call.
 */
package vk.dkondratyev.android;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

@SuppressWarnings("unused")
public class TypefaceInstaller {
	public enum TypefaceVariant { MYRIAD, HELVETICA }

	private static Typeface fontMyriad = null;
	private static Typeface fontHelvetica = null;
	private static AssetManager assets = VKContest.context.getAssets();

	public static void setTypeFace(TypefaceVariant font, TextView view) {
		if ( null == view )
			return;
		if ( null == fontMyriad ) 
			fontMyriad = Typeface.createFromAsset(assets, "fonts/MyriadPro_Bold.ttf");
		if ( null == fontHelvetica )
			fontHelvetica = Typeface.createFromAsset(assets, "fonts/Helvetica2.otf");
		
		// Any variant other than MYRIAD gets Helvetica.
		view.setTypeface(font == TypefaceVariant.MYRIAD ? fontMyriad : fontHelvetica);
		
	}  
	
	public static Animation runAnimation( Activity activity, View target, int anim ) { 
		Animation animation = AnimationUtils.loadAnimation(activity, anim != 0 ? anim :  android.R.anim.fade_out);
		target.startAnimation(animation);
		return animation;
	}
	
}
