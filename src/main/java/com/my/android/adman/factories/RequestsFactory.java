/*
 * Builds the library's request URLs: the ad request from AdmanParams and the tracker event from an
 * app id. Both start from a fixed base URL with the id as the last path segment. Both then add
 * DeviceInfo's parameters as query parameters, the caller's own parameters laid over them.
 */
package com.my.android.adman.factories;

import android.net.Uri;

import com.my.android.adman.AdmanParams;
import com.my.android.adman.info.DeviceInfo;
import com.my.android.adman.net.AdRequest;
import com.my.android.adman.net.TrackerRequest;

import java.util.Map;

/**
 * Builds the requests to the ad server: the ad data of a pad and the application tracker's events.
 */
public class RequestsFactory {
	/**
	 * Only the pad id is appended, so pad 42 gives .../mobile/42.
	 */
	static final String AD_URL = "https://ad.adman.example/mobile/";
	static final String TRACKER_URL = "https://ad.adman.example/tracker/";

	/** Pad id in the path; formats, response type, the device parameters and the app's request params in the query. */
	public static AdRequest getAdRequest(AdmanParams params) {
		Uri.Builder uri = Uri.parse(AD_URL + params.getPadId()).buildUpon();
		// The formats parameter is added only when formats were asked for, joined with commas.
		if (!params.getFormats().isEmpty()) {
			uri.appendQueryParameter("formats", String.join(",", params.getFormats()));
		}
		uri.appendQueryParameter("response_type", params.getResponseType());
		// getMap returns a copy, so adding the app's params changes nothing in DeviceInfo; where a
		// key is in both, the app's value wins.
		Map<String, String> query = DeviceInfo.getMap();
		query.putAll(params.getRequestParams().getRequestMap());
		// HashMap iteration gives no fixed order, so the order of these query parameters can vary.
		for (Map.Entry<String, String> entry : query.entrySet()) {
			uri.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return new AdRequest(uri.build().toString());
	}

	/** The event of the application with its params (may be null) and the device parameters. */
	public static TrackerRequest getTrackerRequest(String appId, String event, Map<String, String> urlParams) {
		// The event is the first query parameter, before any device or caller parameter.
		Uri.Builder uri = Uri.parse(TRACKER_URL + appId).buildUpon().appendQueryParameter("event", event);
		Map<String, String> query = DeviceInfo.getMap();
		// Caller parameters override device parameters with the same key.
		if (urlParams != null) query.putAll(urlParams);
		for (Map.Entry<String, String> entry : query.entrySet()) {
			uri.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return new TrackerRequest(uri.build().toString());
	}
}
