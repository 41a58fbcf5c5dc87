/*
 * All calls share two static fields, the key and the logging flag, so every caller sees the same
 * state. For the config file to take priority it has to be loaded before onApplicationStarted;
 * after that, both session calls do nothing until the key is non-empty. Only the event paths check
 * the flag: version, user id and error reports always reach FlurryAgent.
 */
package com.welberex.statwrapper;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Static analytics wrapper over FlurryAgent. The Flurry key comes from the config file
 * ("flurryAPIKey"), else from the "flurryAPIKey" string resource at application start; without a
 * key no session starts. Events and revenue are dropped while event logging is off.
 */
public class AlaStatWrapper {

    private static final String TAG = "AlaStatWrapper";
    private static final String KEY_API_KEY = "flurryAPIKey";
    private static final String KEY_EVENT_LOGGING = "eventLoggingEnabled";
    private static final String REVENUE_EVENT = "Revenue";

    /**
     * Null until the config file or the string resource supplies it; an empty string counts as no
     * key in every check.
     */
    private static String sApiKey = null;
    /**
     * Starts true, so events go out unless the config file or a caller turns them off.
     */
    private static boolean sEventLoggingEnabled = true;

    /**
     * Reads "flurryAPIKey" and "eventLoggingEnabled" (true/false); a key left out keeps the
     * current value. An unreadable file changes nothing.
     */
    public static void loadConfigFromPropertiesFile(File configFile) {
        Properties config = new Properties();
        try {
            // The finally block closes the stream even when load throws; a close failure also
            // lands in the catch and leaves both settings untouched.
            InputStream in = new FileInputStream(configFile);
            try {
                config.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Config not loaded: " + configFile, e);
            return;
        }
        // Passing the current key as the default means a file without flurryAPIKey keeps a key set
        // earlier.
        sApiKey = config.getProperty(KEY_API_KEY, sApiKey);
        String logging = config.getProperty(KEY_EVENT_LOGGING);
        // Boolean.parseBoolean accepts only "true" in any case; any other value, such as "yes",
        // turns logging off.
        if (logging != null)
            setEventLoggingEnabled(Boolean.parseBoolean(logging.trim()));
    }

    public static void setEventLoggingEnabled(boolean setEnabled) {
        sEventLoggingEnabled = setEnabled;
    }

    public static void onApplicationStarted(Context context) {
        // Fills the key only when the file did not, so a key from the file wins over the resource.
        if (sApiKey == null || sApiKey.length() == 0) {
            int id = context.getResources().getIdentifier(KEY_API_KEY, "string", context.getPackageName());
            // getIdentifier returns 0 when the app has no such string resource, and the key then
            // stays unset.
            if (id != 0)
                sApiKey = context.getString(id);
        }
    }

    public static void onStartSession(Activity activity) {
        // Without a key Flurry is never started, and onEndSession makes the same check, so starts
        // and ends stay paired.
        if (sApiKey != null && sApiKey.length() != 0)
            FlurryAgent.onStartSession(activity, sApiKey);
    }

    public static void onEndSession(Activity activity) {
        if (sApiKey != null && sApiKey.length() != 0)
            FlurryAgent.onEndSession(activity);
    }

    public static void setAppVersion(String versionName) {
        FlurryAgent.setVersionName(versionName);
    }

    public static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    public static void revenueTracking(String currency, float price) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("currency", currency);
        // Flurry parameters are string to string, so the price is sent as text: 1.5f becomes
        // "1.5".
        params.put("price", Float.toString(price));
        // Goes through logEvent, so revenue is dropped while event logging is off.
        logEvent(REVENUE_EVENT, params);
    }

    public static void logEvent(String eventName) {
        if (sEventLoggingEnabled)
            FlurryAgent.logEvent(eventName);
    }

    public static void logEvent(String eventName, Map<String, String> eventParams) {
        if (sEventLoggingEnabled)
            FlurryAgent.logEvent(eventName, eventParams);
    }

    public static void logError(String error, String parameters, String exception) {
        FlurryAgent.onError(error, parameters, exception);
    }

    public static void logError(String error, String parameters, Throwable exception) {
        FlurryAgent.onError(error, parameters, exception);
    }
}
