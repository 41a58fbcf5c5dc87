/*
 * Stand-in for Pushwoosh's Android SDK (a push service, not rebuilt): the receiver of a pushed message, which
 * arrives as the "<package>.action.PUSH_MESSAGE_RECEIVE" broadcast with its JSON payload in "pw_data_json_string".
 */
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
