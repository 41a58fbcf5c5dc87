/*
 * All three operations are static and synchronized on the class, so saving, removing and loading
 * never interleave across threads. Each event is written with Java serialization to a file in a
 * private app directory, named by its MD5 hash. Loading reads every file back, restores the hash
 * from the file name and passes the resulting list to the listener.
 */
package com.welberex.statistics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Keeps unsent events in the app's private storage, one serialized file per event named by its
 * MD5, so saving an event again replaces its file.
 */
public class EventSavesManager {

	private static final String TAG = "EventSavesManager";
	private static final String EVENTS_DIR = "welberex_events";

	public interface EventsLoadingListener {
		public void onEventsLoaded(ArrayList<Event> eventList);
	}

	private static File eventsDir(Context context) {
		// getDir creates the directory if it does not exist yet.
		return context.getDir(EVENTS_DIR, Context.MODE_PRIVATE);
	}

	public static synchronized void saveEvent(Context context, Event event) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(eventsDir(context), event.getMd5Hash())));
			try {
				out.writeObject(event);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failed save is only logged, and the event is then not kept anywhere.
			Log.e(TAG, "Event not saved: " + event, e);
		}
	}

	public static synchronized void removeEvent(Context context, Event event) {
		// The result of delete is ignored, so removing an event that was never saved does nothing.
		new File(eventsDir(context), event.getMd5Hash()).delete();
	}

	/**
	 * Hands every saved event to the listener (an empty list when there are none). Each event
	 * keeps its file name as its MD5, so removeEvent finds the file again. Unreadable files are
	 * skipped.
	 */
	public static synchronized void loadEvents(Context context, EventsLoadingListener listener) {
		ArrayList<Event> events = new ArrayList<Event>();
		// listFiles returns null when the directory cannot be listed, and that case is treated
		// like an empty directory.
		File[] files = eventsDir(context).listFiles();
		if (files != null) {
			for (File file : files) {
				try {
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
					try {
						Event event = (Event) in.readObject();
						event.setMd5Hash(file.getName());
						events.add(event);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "Saved event unreadable: " + file, e);
				}
			}
		}
		// Called on the caller's thread while the class lock is still held, so the listener must
		// not wait for another thread that saves or removes events.
		listener.onEventsLoaded(events);
	}
}
