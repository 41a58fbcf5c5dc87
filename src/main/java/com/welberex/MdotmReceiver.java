package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * One of the install-referrer receivers InstallReferrerReceiver hands the broadcast to.
 */
public class MdotmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
