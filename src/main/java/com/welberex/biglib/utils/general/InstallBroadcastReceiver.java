/*
 * Accepts the install broadcast and does nothing with it, because onReceive has an empty body.
 */
package com.welberex.biglib.utils.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One of the install-referrer receivers InstallReferrerReceiver hands the broadcast to.
 */
public class InstallBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
