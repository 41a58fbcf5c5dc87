/*
 * configureHttpClientManager must run before sendEvent, because sendEvent uses the shared client;
 * otherwise the call fails inside the try block and returns false. getNetworkStatus sorts the
 * active connection into offline, Wi-Fi, mobile or other, and sendEvent builds and posts the form
 * for one event.
 */
package com.welberex.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends statistics events to the server named by the "welberexServicesHttp" string resource
 * (path statistics/events) as a form POST signed with the app secret. Only an HTTP 200 answer
 * counts as sent.
 */
public class NetworkUtils {

	private static final String TAG = "NetworkUtils";
	private static final String EVENTS_PATH = "statistics/events";
	private static final int TIMEOUT_MS = 15000;

	public enum NetworkStatus {
		OFFLINE,
		WIFI,
		MOBILE,
		OTHER
	}

	/**
	 * Created once and never replaced. Its thread-safe connection manager lets several threads
	 * post through it at the same time.
	 */
	private static HttpClient httpClient = null;

	/**
	 * Makes the one HTTP client shared by the sending threads; later calls keep it.
	 */
	public static synchronized void configureHttpClientManager() {
		// Only the first call builds the client, and synchronization stops two threads from both
		// building one.
		if (httpClient != null)
			return;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
	}

	public static boolean isNetworkAvailable(Context context) {
		return getNetworkStatus(context) != NetworkStatus.OFFLINE;
	}

	public static NetworkStatus getNetworkStatus(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service, no active network, and a network that exists but is not
		// connected all count as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NetworkStatus.OFFLINE;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NetworkStatus.WIFI;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return NetworkStatus.MOBILE;
		// Any other connected type, such as Ethernet, lands here.
		return NetworkStatus.OTHER;
	}

	/**
	 * Posts the event; the sign is the MD5 of app id, event MD5 and app secret. Returns false on
	 * any failure.
	 */
	public static boolean sendEvent(Context context, String appId, String appSecret, String userId, Event event) {
		try {
			// getIdentifier returns 0 when the resource is missing; getString then throws, and the
			// send returns false.
			int id = context.getResources().getIdentifier("welberexServicesHttp", "string", context.getPackageName());
			String hash = event.getMd5Hash();
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("app_id", appId));
			form.add(new BasicNameValuePair("user_id", userId));
			form.add(new BasicNameValuePair("session_id", event.getSessionID()));
			form.add(new BasicNameValuePair("name", event.getName()));
			form.add(new BasicNameValuePair("timestamp", Long.toString(event.getTimeStamp())));
			form.add(new BasicNameValuePair("params", new JSONObject(event.getParams()).toString()));
			form.add(new BasicNameValuePair("hash", hash));
			// The three strings are joined with nothing between them: app id "12", hash "ab" and
			// secret "xy" are hashed as "12abxy".
			form.add(new BasicNameValuePair("sign", TextUtils.getMD5(appId + hash + appSecret)));
			// The resource value is joined directly to the path, so it must end with a slash.
			HttpPost post = new HttpPost(context.getString(id) + EVENTS_PATH);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = httpClient.execute(post);
			// Consuming the body returns the connection to the manager's pool so it can be reused.
			if (response.getEntity() != null)
				response.getEntity().consumeContent();
			// Any status other than 200, including other 2xx codes such as 204, counts as not
			// sent.
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			Log.e(TAG, "Event not sent: " + event, e);
			return false;
		}
	}
}
