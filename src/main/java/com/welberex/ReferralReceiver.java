package com.welberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Keeps the install referrer in the default preferences under "referrer", where its readers look.
 */
public class ReferralReceiver extends BroadcastReceiver {
	private static final String REFERRER_KEY = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(REFERRER_KEY, intent.getStringExtra(REFERRER_KEY)).commit();
	}

	public static String Referrer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REFERRER_KEY, "");
	}
}
