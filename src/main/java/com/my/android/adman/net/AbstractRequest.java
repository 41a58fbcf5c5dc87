/*
 * Runs an HTTP request of the library on the calling thread. Subclasses give the URL and retry
 * count, may set a body and headers, and get the answer through onResponse or onFailure. Each
 * execute records whether this attempt succeeded and adds to a failure count that is never reset,
 * and Sender reads that count to decide on retries. Headers and body must be set before execute,
 * which reads them once per attempt.
 */
package com.my.android.adman.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request of the library, run by Sender on its worker thread. A 2xx answer is a success;
 * any other answer or an I/O error counts one failed execution. Sender runs a failed request again
 * while its failures are within getRepeatsOnFail(), and tells the listener after each execution.
 */
public abstract class AbstractRequest {
	public static interface OnExecuteListener {
		void onExecute(AbstractRequest request);
	}

	private final String url;
	private byte[] body;
	/**
	 * Sent in insertion order; a second value for the same name replaces the first.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private OnExecuteListener onExecuteListener;
	/**
	 * Describes the last execution only.
	 */
	private boolean success;
	/**
	 * Counts every failed execution; it is never reset.
	 */
	private int failExecutions;
	private int repeatsOnFail;

	protected AbstractRequest(String url, int repeatsOnFail) {
		this.url = url;
		this.repeatsOnFail = repeatsOnFail;
	}

	public String getUrl() {
		return url;
	}

	/** Makes the request a POST of the given body. */
	protected void setBody(byte[] body, String contentType) {
		// The Content-Type header is set together with the body, so a POST always carries one.
		this.body = body;
		headers.put("Content-Type", contentType);
	}

	protected void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public synchronized OnExecuteListener getOnExecuteListener() {
		return onExecuteListener;
	}

	/**
	 * Synchronized, so a listener set from another thread is seen by the thread that runs the
	 * request.
	 */
	public synchronized void setOnExecuteListener(OnExecuteListener onExecuteListener) {
		this.onExecuteListener = onExecuteListener;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getFailExecutions() {
		return failExecutions;
	}

	public int getRepeatsOnFail() {
		return repeatsOnFail;
	}

	/** Runs the request on the calling thread. */
	public void execute() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 s each for the connection and for every read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// Without a body the connection keeps HttpURLConnection's default method, GET.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = connection.getResponseCode();
			// Only 200 to 299 count as a success; a redirect that is followed ends in the code of
			// its target.
			success = code >= 200 && code < 300;
			if (success) {
				// getURL after the answer gives the address reached after redirects.
				onResponse(readAll(connection.getInputStream()), connection.getURL().toString());
			} else {
				onFailure("HTTP " + code);
			}
		} catch (IOException e) {
			success = false;
			onFailure(e.toString());
		} finally {
			// The connection is closed on success, failure and error alike.
			if (connection != null) connection.disconnect();
		}
		// Counted after the finally block, so one failed attempt adds exactly 1.
		if (!success) failExecutions++;
	}

	/** Called after a successful execution with the answer and the URL reached after redirects. */
	protected void onResponse(String response, String finalUrl) {
	}

	protected void onFailure(String error) {
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8 KB chunks until read returns no more bytes.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The bytes are decoded as UTF-8 only after the whole stream has been read.
		return out.toString("UTF-8");
	}
}
