/*
 * Stand-in for Flurry's analytics SDK (FlurryAgent; an outside analytics service, not rebuilt). It records the
 * sessions, user id, version, events, timed events and errors it is given; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike Flurry's SDK, which reports sessions, events and errors to its servers, this stub only
 * keeps them in these public static fields and sends nothing.
 */
public class FlurryAgent {
    /** One logged event as given. */
    public static final class LoggedEvent {
        public final String id;
        public final Map<String, String> params;
        public final boolean timed;

        LoggedEvent(String id, Map<String, String> params, boolean timed) {
            this.id = id;
            this.params = params;
            this.timed = timed;
        }
    }

    public static String apiKey;
    public static int openSessions;
    public static String userId;
    public static String versionName;
    public static final List<LoggedEvent> events = new ArrayList<LoggedEvent>();
    public static final Set<String> runningTimedEvents = new HashSet<String>();
    public static final List<String> errors = new ArrayList<String>();

    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0)
            openSessions--;
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    public static synchronized void setVersionName(String version) {
        versionName = version;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        logEvent(eventId, params, false);
    }

    public static synchronized void logEvent(String eventId, Map<String, String> params, boolean timed) {
        events.add(new LoggedEvent(eventId, params, timed));
        if (timed)
            runningTimedEvents.add(eventId);
    }

    /**
     * Unlike Flurry, no duration is recorded: ending a timed event only drops its id from
     * runningTimedEvents.
     */
    public static synchronized void endTimedEvent(String eventId) {
        runningTimedEvents.remove(eventId);
    }

    public static synchronized void onError(String errorId, String message, String errorClass) {
        errors.add(errorId + ": " + message + " (" + errorClass + ")");
    }

    public static void onError(String errorId, String message, Throwable exception) {
        onError(errorId, message, exception == null ? null : exception.getClass().getName());
    }
}
