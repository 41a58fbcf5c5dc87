/*
 * Reads the Wi-Fi connection and the last scan into a map of wifi_ keys. Nothing is added while
 * Wi-Fi is off, and a missing permission ends the reading early.
 */
package com.my.android.adman.info;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.my.android.adman.Tracer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current Wi-Fi connection and the networks of the last scan.
 */
public class WiFiInfo {
	/** Empty when Wi-Fi is off or the app may not read its state. */
	public static Map<String, String> getWiFiEnvironmentMap(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		// The Wi-Fi service is taken from the application context, not the one passed in.
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			if (manager == null || !manager.isWifiEnabled()) return map;
			WifiInfo info = manager.getConnectionInfo();
			// A null BSSID means no connected network, so none of the connection keys are added.
			if (info != null && info.getBSSID() != null) {
				map.put("wifi_bssid", info.getBSSID());
				map.put("wifi_ssid", info.getSSID());
				map.put("wifi_rssi", Integer.toString(info.getRssi()));
			}
			List<ScanResult> results = manager.getScanResults();
			if (results != null && !results.isEmpty()) {
				StringBuilder networks = new StringBuilder();
				for (ScanResult result : results) {
					// A separator goes only between entries: two results give "B1,-50;B2,-70", the
					// BSSID and the signal level of each.
					if (networks.length() > 0) networks.append(';');
					networks.append(result.BSSID).append(',').append(result.level);
				}
				map.put("wifi_networks", networks.toString());
			}
		} catch (SecurityException e) {
			Tracer.d("no wifi permission");
		}
		return map;
	}
}
