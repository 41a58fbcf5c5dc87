/*
 * Lazily created singleton reporting language, time zone, OS version, model, screen size and
 * network state. Calls that need Android services go through the context MRGService holds. The
 * persistent id lives in its own SharedPreferences file.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts of the device the application runs on.
 */
public class MRGSDevice {
	/** getReachability: no connection, Wi-Fi, any other network. */
	private static final int NOT_REACHABLE = 0;
	private static final int REACHABLE_VIA_WIFI = 1;
	private static final int REACHABLE_VIA_WWAN = 2;

	private static MRGSDevice _instance = null;

	public static synchronized MRGSDevice instance() {
		if (_instance == null) {
			_instance = new MRGSDevice();
		}
		return _instance;
	}

	private Context context() {
		return MRGService.instance().getContext();
	}

	public String getLanguage() {
		// Reads the default locale on every call, so a language change shows up without a restart.
		return Locale.getDefault().getLanguage();
	}

	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** The shipped setting (meta-data) "MRGSTestDevice"; false when absent. */
	public boolean getTestDevice() {
		return MRGSApplication.settings(context()).getBoolean("MRGSTestDevice", false);
	}

	public String getSystemName() {
		return "Android";
	}

	public String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getName() {
		return Build.MODEL;
	}

	/** A random id made on first use and kept for the application. */
	public synchronized String getOpenUDID() {
		// synchronized on the instance so two first calls cannot each create and store a different
		// id.
		SharedPreferences prefs = context().getSharedPreferences("MRGSDevice", Context.MODE_PRIVATE);
		String id = prefs.getString("openUDID", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit stores the id before it is returned; clearing the app's data makes a new one
			// on the next call.
			prefs.edit().putString("openUDID", id).commit();
		}
		return id;
	}

	public int getApplicationWidth() {
		// Pixel sizes from the current display metrics, which swap with orientation.
		return context().getResources().getDisplayMetrics().widthPixels;
	}

	public int getApplicationHeight() {
		return context().getResources().getDisplayMetrics().heightPixels;
	}

	public int getReachability() {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as unreachable.
		if (info == null || !info.isConnected()) {
			return NOT_REACHABLE;
		}
		// Every connected type other than Wi-Fi, such as mobile or Ethernet, reports WWAN.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
	}
}
