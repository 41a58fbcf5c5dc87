/*
 * Stand-in for Pushwoosh's Android SDK (a push service, not rebuilt): the receiver of the registration broadcast
 * ("<package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION") that PushManager.onStartup sends.
 */
package com.arellomobile.android.push.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class RegisterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    public abstract void onRegisterActionReceive(Context context, Intent intent);
}
