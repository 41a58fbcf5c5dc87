/*
 * Lazily created singleton that answers questions about the running app through the context held
 * by MRGService, so that context must be set first. settings is package-visible so that other
 * classes can read the manifest meta-data too.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Facts of the running application; the MRGS app id is the shipped setting (meta-data) "MRGSAppId".
 */
public class MRGSApplication {
	private static MRGSApplication _instance = null;

	public static synchronized MRGSApplication instance() {
		if (_instance == null) {
			_instance = new MRGSApplication();
		}
		return _instance;
	}

	private Context context() {
		return MRGService.instance().getContext();
	}

	public String getAppId() {
		Object appId = settings(context()).get("MRGSAppId");
		// Manifest meta-data can hold numbers, so toString turns a numeric id such as 12345 into
		// "12345".
		return appId == null ? null : appId.toString();
	}

	public String getApplicationBundleIdentifier() {
		return context().getPackageName();
	}

	public String getApplicationBundleDisplayName() {
		return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
	}

	public String getApplicationVersion() {
		try {
			return context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string rather than null when the package cannot be found.
			return "";
		}
	}

	/** The application's meta-data (empty when it has none). */
	static Bundle settings(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// An app without meta-data gets an empty Bundle, so callers can look keys up without a
			// null check.
			return metaData == null ? new Bundle() : metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}
}
