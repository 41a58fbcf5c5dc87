/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm): keeps the registration id that
 * GCMBaseIntentService receives and gives it back ("" when the device is not registered).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {}

    public static String getRegistrationId(Context context) {
        // The stored id is never cleared when the app version changes, unlike the GCM library,
        // which returns "" after an upgrade.
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
