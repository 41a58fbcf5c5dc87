/*
 * Stand-in for Pushwoosh's Android SDK (a push service, not rebuilt). onStartup registers the device with this
 * stand-in of the service (a registration id made and kept on the device) and announces the result with the
 * "<package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION" broadcast (extra REGISTER_EVENT with the id,
 * or REGISTER_ERROR_EVENT). sendTags records the tags the service was given and reports success, or an error when
 * no application id was set or the device is offline. Pushed messages arrive as the
 * "<package>.action.PUSH_MESSAGE_RECEIVE" broadcast (see BasePushMessageReceiver).
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.arellomobile.android.push.exception.PushWooshException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class PushManager {
    private static final String PREFS = "com.arellomobile.android.push";
    private static final Map<Context, List<Map<String, Object>>> SENT_TAGS = new WeakHashMap<>();

    private final String mAppId;
    private final String mSenderId;

    public PushManager(Context context, String appId, String senderId) {
        mAppId = appId;
        mSenderId = senderId;
        prefs(context).edit().putString("application_id", appId).commit();
    }

    public void onStartup(Context context) {
        Intent result = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
        result.setPackage(context.getPackageName());
        if (mAppId == null || mSenderId == null) {
            result.putExtra("REGISTER_ERROR_EVENT", "application id or sender id not set");
        } else {
            SharedPreferences prefs = prefs(context);
            String id = prefs.getString("registration_id", null);
            if (id == null) {
                // The id is a random UUID kept in preferences, whereas the SDK gets its
                // registration id from GCM using the sender id.
                id = UUID.randomUUID().toString();
                prefs.edit().putString("registration_id", id).commit();
            }
            result.putExtra("REGISTER_EVENT", id);
        }
        context.sendBroadcast(result);
    }

    /** A tag value that the service adds to the tag's stored number. */
    public static Object incrementalTag(Integer value) {
        Map<String, Object> tag = new HashMap<>();
        tag.put("operation", "increment");
        tag.put("value", value);
        return tag;
    }

    /** Blocks while sending; call it off the main thread. */
    public static void sendTags(Context context, Map<String, Object> tags, SendPushTagsCallBack callBack) {
        callBack.taskStarted();
        if (prefs(context).getString("application_id", null) == null) {
            callBack.onSentTagsError(new PushWooshException("application id not set"));
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callBack.onSentTagsError(new PushWooshException("no network connection"));
            return;
        }
        // Tags are only kept in memory per application context and no request is made, unlike the
        // SDK, which sends them to its service.
        synchronized (SENT_TAGS) {
            Context app = context.getApplicationContext();
            if (!SENT_TAGS.containsKey(app))
                SENT_TAGS.put(app, new ArrayList<Map<String, Object>>());
            SENT_TAGS.get(app).add(new HashMap<>(tags));
        }
        callBack.onSentTagsSuccess(new HashMap<String, String>());
    }

    /** What the service was given by this application, in order. */
    public static List<Map<String, Object>> getSentTags(Context context) {
        synchronized (SENT_TAGS) {
            List<Map<String, Object>> sent = SENT_TAGS.get(context.getApplicationContext());
            return sent == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(sent);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
