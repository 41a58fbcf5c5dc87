/*
 * Handles an install broadcast by saving its "referrer" extra to private shared preferences under
 * INSTALL_REFERRER. It then hands the same context and intent to four other receivers, one after
 * another.
 */
package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welberex.biglib.utils.general.InstallBroadcastReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {
    public static final String PREFS_FILE_NAME = "InstallReferrerFile";

    void TapticaOnReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The intent must carry extras. If the "referrer" key is absent, getString gives null, and
        // null is what gets stored.
        String referrer = intent.getExtras().getString("referrer");
        editor.putString("INSTALL_REFERRER", referrer);
        // commit writes synchronously, so the referrer is saved before the other receivers below
        // run.
        editor.commit();
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        TapticaOnReceive(context, intent);
        (new ReferralReceiver()).onReceive(context, intent);
        (new ReferrerReceiver()).onReceive(context, intent);
        (new InstallBroadcastReceiver()).onReceive(context, intent);
        (new MdotmReceiver()).onReceive(context, intent);
    }
}
