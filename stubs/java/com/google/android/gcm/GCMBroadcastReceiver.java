/*
 * Stand-in for the GCM client library's receiver (com.google.android.gcm, a plain client library not shipped
 * here): hands each registration and message intent to the intent service that getGCMIntentServiceClassName names.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        // The service is started without the wake lock that the GCM library holds while the intent
        // is handled.
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
        setResult(Activity.RESULT_OK, null, null);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
