/*
 * Picks, among the enabled providers, the last known location with the newest fix time and returns
 * it with its provider's name.
 */
package com.my.android.adman.info;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.my.android.adman.Tracer;

/**
 * The newest last known location among the enabled providers.
 */
public class LocationInfo {
	/**
	 * Pairs a location with the name of the provider that gave it.
	 */
	public static class AdmanLocation {
		public Location location;
		public String provider;

		AdmanLocation(Location location, String provider) {
			this.location = location;
			this.provider = provider;
		}
	}

	/** Null when no provider knows a location or the app may not read it. */
	public static AdmanLocation getLocation(Context context) {
		AdmanLocation result = null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) return null;
		try {
			// true limits the list to enabled providers.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Fix times are compared in milliseconds; on a tie the provider seen first is
				// kept.
				if (location != null && (result == null || location.getTime() > result.location.getTime())) {
					result = new AdmanLocation(location, provider);
				}
			}
		} catch (SecurityException e) {
			Tracer.d("no location permission");
		}
		return result;
	}
}
