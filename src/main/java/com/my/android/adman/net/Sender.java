package com.my.android.adman.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import com.my.android.adman.AdmanVersion;
import com.my.android.adman.Tracer;
import com.my.android.adman.info.DeviceInfo;
import com.my.android.adman.models.StatModel;
import com.my.android.adman.services.AdmanService;
import com.my.android.adman.utils.sentry.RavenConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's one queue of outgoing requests. Adding a request starts AdmanService, whose worker
 * calls send() until it returns false. Listeners are told on the main thread.
 */
public class Sender {
	/** The ad server's counter and stat addresses. */
	static final String COUNTER_URL = "https://ad.adman.example/counter";
	static final String STAT_URL = "https://ad.adman.example/stat";
	/** The DSN of the report server that takes the library's error messages. */
	static final String REPORT_DSN = "https://public:secret@report.adman.example/1";

	private static final LinkedList<AbstractRequest> queue = new LinkedList<AbstractRequest>();
	private static final String[] LEVELS = {"debug", "info", "warning", "error", "fatal"};

	/** A stat, counter or report: nothing but its success counts. */
	private static class PingRequest extends AbstractRequest {
		PingRequest(String url) {
			super(url, 2);
		}
	}

	/** Queues the request once and starts the service that sends it. */
	public static void addRequest(AbstractRequest request, Context context) {
		synchronized (queue) {
			if (!queue.contains(request)) queue.add(request);
		}
		context.startService(new Intent(context, AdmanService.class));
	}

	public static boolean hasRequests() {
		synchronized (queue) {
			return !queue.isEmpty();
		}
	}

	/**
	 * Executes the next request on the calling thread; a failed one goes back to the end of the queue
	 * while its failures are within its repeats. Returns whether requests are left.
	 */
	public static boolean send(Context context, String connectionType) {
		final AbstractRequest request;
		synchronized (queue) {
			request = queue.poll();
		}
		if (request == null) return false;
		Tracer.d("send over " + connectionType + ": " + request.getUrl());
		request.execute();
		if (!request.isSuccess() && request.getFailExecutions() <= request.getRepeatsOnFail()) {
			synchronized (queue) {
				if (!queue.contains(request)) queue.add(request);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AbstractRequest.OnExecuteListener listener = request.getOnExecuteListener();
				if (listener != null) listener.onExecute(request);
			}
		});
		return hasRequests();
	}

	public static void addStat(String url, Context context) {
		if (URLUtil.isNetworkUrl(url)) {
			addRequest(new PingRequest(url), context);
		} else {
			Tracer.d("not a stat url: " + url);
		}
	}

	/** A stat the page names, counted at the ad server. */
	public static void addStat(String name, String value, Context context) {
		Uri.Builder uri = Uri.parse(STAT_URL).buildUpon().appendQueryParameter("name", name);
		if (value != null) uri.appendQueryParameter("value", value);
		addStat(uri.build().toString(), context);
	}

	/** Sends the stats of a banner that count the event. */
	public static void addStat(ArrayList<StatModel> stats, String event, Context context) {
		for (StatModel stat : stats) {
			if (stat.getType().equals(event)) addStat(stat.getUrl(), context);
		}
	}

	/** One of the library's own counters. */
	public static void addRBCounter(int counterId, Context context) {
		addStat(COUNTER_URL + "?id=" + counterId + "&sdkver=" + AdmanVersion.VERSION, context);
	}

	/** An error report for the report server; level is 10 (debug) to 50 (fatal). */
	public static void addMessage(String message, String source, int level, String type, String url, Context context) {
		RavenConfig config = new RavenConfig(REPORT_DSN);
		JSONObject event = new JSONObject();
		try {
			event.put("event_id", UUID.randomUUID().toString().replace("-", ""));
			event.put("message", message);
			event.put("culprit", source);
			event.put("level", LEVELS[Math.max(0, Math.min(4, level / 10 - 1))]);
			event.put("logger", "adman");
			event.put("platform", "java");
			event.put("timestamp", System.currentTimeMillis() / 1000);
			JSONObject tags = new JSONObject();
			tags.put("type", type);
			tags.put("url", url);
			tags.put("version", AdmanVersion.VERSION);
			event.put("tags", tags);
			event.put("extra", new JSONObject(DeviceInfo.getMap()));
		} catch (JSONException e) {
			Tracer.d(e.getMessage());
		}
		PingRequest request = new PingRequest(config.getSentryURL());
		request.setBody(event.toString().getBytes(StandardCharsets.UTF_8), "application/json");
		request.addHeader("X-Sentry-Auth", "Sentry sentry_version=4, sentry_client=adman/" + AdmanVersion.VERSION
				+ ", sentry_timestamp=" + System.currentTimeMillis() / 1000
				+ ", sentry_key=" + config.getPublicKey() + ", sentry_secret=" + config.getSecretKey());
		addRequest(request, context);
	}
}
