/*
 * Stand-in for the push service's client library (com.google.android.gcm), which no package
 * registry serves. Only the members the app calls. Registration hands out an id made here and
 * delivers it to the app's own GCMIntentService, as the push service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    /** Push needs a device with the network; every device here has one. */
    public static void checkDevice(Context context) {
    }

    /** The manifest must declare the app's GCMBaseIntentService. */
    public static void checkManifest(Context context) {
        if (serviceClass(context) == null) {
            throw new IllegalStateException("No GCMIntentService declared in the manifest");
        }
    }

    /** The kept registration id, or "" before registration completed. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(EXTRA_REGISTRATION_ID, "");
    }

    /** Makes a registration id, keeps it and hands it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        String regId = "reg-" + UUID.randomUUID();
        prefs(context).edit().putString(EXTRA_REGISTRATION_ID, regId).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        deliver(context, intent);
    }

    /** Starts the app's GCMIntentService with a push-service intent. */
    static void deliver(Context context, Intent intent) {
        String service = serviceClass(context);
        if (service != null) {
            intent.setClassName(context.getPackageName(), service);
            context.startService(intent);
        }
    }

    private static String serviceClass(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo s : services) {
                    if (s.name.endsWith(".GCMIntentService")) return s.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no package, no service
        }
        return null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
