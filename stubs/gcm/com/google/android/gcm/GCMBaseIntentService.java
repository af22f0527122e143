/*
 * Stand-in for the push service's client library (com.google.android.gcm): the IntentService the
 * app extends. Registration intents go to onRegistered/onUnregistered/onError, push messages to
 * onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /**
     * The sender ids are ignored in this stub, unlike the public library, which keeps them.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (regId != null) {
                onRegistered(this, regId);
            } else if (unregistered != null) {
                onUnregistered(this, unregistered);
            } else if (error != null && !onRecoverableError(this, error)) {
                onError(this, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        }
    }
}
