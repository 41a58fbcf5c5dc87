/*
 * Saves the "referrer" extra of a received broadcast to shared preferences and hands it to
 * AdmanTracker, which then resends its install event.
 */
package com.my.android.adman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class AdmanReferrerReceiver extends BroadcastReceiver {
	public static final String PREFS_NAME = "adman_prefs";
	public static final String PREF_KEY = "referrer";
	public static final String FIRST_START_KEY = "firstStart";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getExtras().getString("referrer");
		Log.d("adman", "referrer:" + referrer);
		if(referrer != null) {
			// Locks the same class object that AdmanTracker's synchronized static methods use, so
			// this write cannot interleave with tracker init or its request callback.
			synchronized(AdmanTracker.class) {
				SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(PREF_KEY, referrer);
				// False marks the install as not yet tracked, so the tracker sends it again with
				// the referrer.
				editor.putBoolean(FIRST_START_KEY, false);
				editor.commit();
				AdmanTracker.setReferrer(referrer);
			}
		}
	}
}
