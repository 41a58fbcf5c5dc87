/*
 * Collects, once per init, the device, app and screen facts that go into every ad request. collect
 * writes them into one static map shared by all callers. getMap hands out copies, and all three
 * methods are synchronized, so readers on other threads see a complete set.
 */
package com.my.android.adman.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.my.android.adman.AdmanVersion;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device and application parameters sent with every ad request, collected once per init.
 */
public class DeviceInfo {
	/**
	 * Keys are overwritten, not cleared, by each collect.
	 */
	private static final Map<String, String> map = new HashMap<String, String>();
	/**
	 * 1 until collect has read the display metrics.
	 */
	private static float density = 1f;

	public static synchronized void collect(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		density = metrics.density;
		map.put("os", "Android");
		map.put("osver", Build.VERSION.RELEASE);
		map.put("manufacturer", Build.MANUFACTURER);
		map.put("device", Build.MODEL);
		map.put("app", context.getPackageName());
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName leaves appver as it was.
			if (version != null) map.put("appver", version);
		} catch (PackageManager.NameNotFoundException e) {
			// The key is removed when the package cannot be found, so no appver is sent.
			map.remove("appver");
		}
		map.put("sdkver", AdmanVersion.VERSION);
		map.put("lang", Locale.getDefault().getLanguage());
		map.put("timezone", TimeZone.getDefault().getID());
		// Width and height are sent in pixels and the density as dpi.
		map.put("w", Integer.toString(metrics.widthPixels));
		map.put("h", Integer.toString(metrics.heightPixels));
		map.put("dpi", Integer.toString(metrics.densityDpi));
	}

	/** A copy of what collect() found; empty before. */
	public static synchronized Map<String, String> getMap() {
		return new HashMap<String, String>(map);
	}

	/** The screen density (1 before collect). */
	public static synchronized float getDensity() {
		return density;
	}
}
