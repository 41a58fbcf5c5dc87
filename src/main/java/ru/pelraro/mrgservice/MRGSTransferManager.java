/*
 * Keeps a static in-memory list of request maps and posts them to the server. addToSendingBuffer
 * appends an item and may start a background send. send works on a copy and removes only the items
 * answered with 200, so failed ones stay for the next call. The list exists only in memory, so
 * unsent items are lost when the process ends.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The sending buffer: each item (a map with "GET" parameters holding the action, "POST" parameters, a "FILE" to
 * upload and "SENDING_PARAMS") is kept until the MRGS server has taken it. Items are sent when MRGService starts
 * and at once when SENDING_PARAMS has SEND_NOW; an item whose send fails stays for the next send.
 */
public class MRGSTransferManager {
	private static final String SERVER_URL = "https://mrgs.service.example/mrgs/api.php";
	/**
	 * Every access locks on the list, since items are added on caller threads while sends run on
	 * background threads.
	 */
	private static final List<MRGSMap> _buffer = new ArrayList<MRGSMap>();

	public static void addToSendingBuffer(MRGSMap item) {
		synchronized (_buffer) {
			_buffer.add(item);
		}
		// Checked after the add, so the new item is part of the send it triggers.
		MRGSMap sendingParams = (MRGSMap) item.valueForKey("SENDING_PARAMS");
		// SEND_NOW must be Boolean TRUE; the string "true" does not trigger a send.
		if (sendingParams != null && Boolean.TRUE.equals(sendingParams.valueForKey("SEND_NOW"))) {
			sendInBackground();
		}
	}

	static void sendInBackground() {
		// Each call starts a new thread; because send is synchronized, overlapping threads run one
		// after another.
		new Thread(new Runnable() {
			@Override
			public void run() {
				send();
			}
		}).start();
	}

	/** Sends the kept items in order; returns how many are still kept. */
	static synchronized int send() {
		List<MRGSMap> items;
		synchronized (_buffer) {
			// Copying lets callers add items during the slow network calls without waiting on the
			// buffer lock.
			items = new ArrayList<MRGSMap>(_buffer);
		}
		// An item added during this pass is not in the copy and waits for the next send.
		for (MRGSMap item : items) {
			if (sendItem(item)) {
				synchronized (_buffer) {
					_buffer.remove(item);
				}
			}
		}
		synchronized (_buffer) {
			return _buffer.size();
		}
	}

	/**
	 * POSTs one item to the server: the GET parameters and the app id in the query; the POST parameters as a form,
	 * or, with a FILE, in the query and the file's bytes as the body.
	 */
	private static boolean sendItem(MRGSMap item) {
		// Every query starts with appId; a GET entry with the same key overrides it.
		MRGSMap query = new MRGSMap("appId", MRGSApplication.instance().getAppId());
		if (item.valueForKey("GET") != null) {
			query.putAll((MRGSMap) item.valueForKey("GET"));
		}
		MRGSMap post = item.valueForKey("POST") != null ? (MRGSMap) item.valueForKey("POST") : new MRGSMap();
		Object file = item.valueForKey("FILE");
		try {
			HttpPost request;
			if (file != null) {
				// With a file, POST fields join the query string because the file's bytes take the
				// body.
				query.putAll(post);
				request = new HttpPost(SERVER_URL + "?" + MRGS.formatForHTTP(query, null, true));
				request.setEntity(new FileEntity(new File(file.toString()), "application/octet-stream"));
			} else {
				request = new HttpPost(SERVER_URL + "?" + MRGS.formatForHTTP(query, null, true));
				// The body is the same sorted, URL-encoded key=value text used for the query.
				StringEntity form = new StringEntity(MRGS.formatForHTTP(post, null, true), "UTF-8");
				form.setContentType("application/x-www-form-urlencoded");
				request.setEntity(form);
			}
			HttpResponse response = new DefaultHttpClient().execute(request);
			if (response.getEntity() != null) {
				// Consuming the body frees the connection; the response content is not read.
				response.getEntity().consumeContent();
			}
			int status = response.getStatusLine().getStatusCode();
			MRGSLog.v("MRGS send " + query + " -> " + status);
			// Only 200 removes the item; any other status keeps it for a retry.
			return status == HttpStatus.SC_OK;
		} catch (IOException e) {
			// Network failures keep the item and log only the message.
			Log.e(MRGSLog.LOG_TAG, "MRGS send failed: " + e.getMessage());
			return false;
		}
	}
}
