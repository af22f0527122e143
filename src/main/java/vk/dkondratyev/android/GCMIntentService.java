/*
 * Receives push events from the GCM library and passes them on. On registration the id goes to
 * Api.registerDevice only while VKContest.isLogin is set. A message reaches NotifyManager only
 * when its extras carry a collapse_key and a badge. The other callbacks only log, and
 * onRecoverableError returns false, so the library does not retry.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
        Log.e("GCMVK","start service ");
    	
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.e("GCMVK","onRegistered");
        
        if (VKContest.isLogin) {
            Api.getInstance().registerDevice(5, regId, new Api.RequestSend());
        }

    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.e("GCMVK","onUnRegistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.e("GCMVK","onMessageGor: "+intent.toString());
    	Log.i("push", "get-new-push");
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
            	Log.i("push", "get-new-push-extras : "+bundle.toString() );
            	String collapse_key = bundle.getString("collapse_key");
            	if (collapse_key != null) {
                    String badge = bundle.getString("badge");
                    String text = bundle.getString("text");
                    String uid = bundle.getString("uid");

                    if (badge != null) {
                        // A missing or non-numeric uid makes parseInt throw NumberFormatException
                        // here.
                        NotifyManager.getInstance().onMessage(this, text, Integer.parseInt(uid), badge);
                    }
                }
            }
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("GCMVK","onError: "+errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.e("GCMVK","onRecoverableError: "+errorId);
        return false;
    }
}
