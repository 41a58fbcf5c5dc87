package com.welberex;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Reports the game's first start to the Leadbolt ad network's tracking address.
 */
public class LeadBoltTracker {
	private static final String LOG_TAG = "LeadBoltTracker";
	private static final String TRACK_URL = "http://ad.leadbolt.example/track";

	public static void TrackApp(Activity activity) {
		final String url = TRACK_URL + "?app=" + activity.getPackageName() + "&device="
				+ Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		new Thread() {
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
					Log.d(LOG_TAG, "first start reported: " + httpResponse.getStatusLine().getStatusCode());
				} catch (Exception e) {
					Log.w(LOG_TAG, "first start report failed: " + e.getMessage());
				}
			}
		}.start();
	}
}
