/*
 * Stand-in for the Odnoklassniki Android SDK (a sign-in service, not rebuilt). requestAuthorization shows the
 * service's login dialog, which its user confirms on the next turn of the main loop (back cancels it); an app
 * without id or key gets the service's error instead. Tokens are kept in the application's preferences until
 * clearTokens. request() answers the REST methods the app uses from the stand-in's own data: the accounts, the
 * signed-in account and its friends that a test or example put in, and the invitations the code sent; an
 * unknown method, an unknown account or a call without a token answers with the service's error object; a
 * method put in `unreachable` fails with an IOException, as on a lost network.
 */
package ru.ok.android.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Odnoklassniki {
    /** The service's accounts by uid; each may list the "devices" its user plays on. */
    public final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** The account that signs in, and its friends' uids. */
    public String currentUid;
    public final List<String> friends = new ArrayList<String>();
    /** What the code sent: each REST method and token refresh in order, and each invitation's parameters. */
    public final List<String> calls = new ArrayList<String>();
    public final List<Map<String, String>> invitations = new ArrayList<Map<String, String>>();
    /** REST methods whose requests fail as on a lost network. */
    public final Set<String> unreachable = new HashSet<String>();

    private final SharedPreferences tokens;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String appId, appKey;
    private OkTokenRequestListener listener;

    private Odnoklassniki(Context context, String appId, String appKey) {
        tokens = context.getSharedPreferences("ru.ok.android.sdk", Context.MODE_PRIVATE);
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * appSecret is checked for null and then dropped, whereas the SDK uses it to sign its
     * requests.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        if (appId == null || appSecret == null || appKey == null) {
            throw new IllegalArgumentException("Application id, secret and key must be given");
        }
        return new Odnoklassniki(context, appId, appKey);
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        this.listener = listener;
    }

    public void removeTokenRequestListener() {
        listener = null;
    }

    public boolean hasAccessToken() {
        return tokens.getString("access_token", null) != null;
    }

    /**
     * oauthOnly and scopes are ignored and the dialog shows no content, whereas the SDK opens the
     * service's own login page.
     */
    public void requestAuthorization(Context context, boolean oauthOnly, String... scopes) {
        final Dialog login = new Dialog(context);
        login.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        login.show();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (login.isShowing()) {
                    login.dismiss();
                    if (appId.isEmpty() || appKey.isEmpty()) {
                        notifyListener(null);
                    } else {
                        // Here any app with an id and a key is granted a random refresh token,
                        // without asking the service.
                        tokens.edit().putString("refresh_token", UUID.randomUUID().toString()).apply();
                        notifyListener(newAccessToken());
                    }
                }
            }
        });
    }

    /** A new access token from the refresh token, delivered later on the main thread; without one, an error. */
    public void refreshToken(Context context) {
        // No request reaches the service and context is ignored. Any stored refresh token,
        // whatever its value, earns a new random access token.
        synchronized (this) {
            calls.add("refreshToken");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener(tokens.getString("refresh_token", null) == null ? null : newAccessToken());
            }
        });
    }

    public void clearTokens(Context context) {
        tokens.edit().clear().apply();
    }

    /**
     * httpMethod is ignored and nothing crosses the network, whereas the SDK sends each call to
     * the service's REST API.
     */
    public synchronized String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        calls.add(method);
        if (unreachable.contains(method)) {
            throw new IOException("Network is unreachable");
        }
        try {
            if (!hasAccessToken()) {
                return error(102, "PARAM_SESSION_EXPIRED : Session expired");
            }
            if ("users.getCurrentUser".equals(method)) {
                return users.containsKey(currentUid) ? fields(currentUid, params.get("fields")).toString()
                        : error(100, "PARAM : No current user");
            }
            if ("friends.get".equals(method) || "friends.getByDevices".equals(method)) {
                JSONArray uids = new JSONArray();
                for (String uid : friends) {
                    JSONObject user = users.get(uid);
                    if (params.get("devices") == null || user != null && user.optString("devices").contains(params.get("devices"))) {
                        uids.put(uid);
                    }
                }
                return uids.toString();
            }
            if ("users.getInfo".equals(method)) {
                JSONArray infos = new JSONArray();
                for (String uid : params.get("uids").split(",")) {
                    if (users.containsKey(uid)) {
                        infos.put(fields(uid, params.get("fields")));
                    }
                }
                return infos.toString();
            }
            if ("friends.appInvite".equals(method)) {
                int count = 0;
                for (String uid : params.get("uids").split(",")) {
                    count += friends.contains(uid) ? 1 : 0;
                }
                invitations.add(new HashMap<String, String>(params));
                return new JSONObject().put("count", count).toString();
            }
            return error(3, "METHOD : Method " + method + " does not exist");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void notifyListener(String token) {
        if (listener != null) {
            if (token != null) {
                listener.onSuccess(token);
            } else {
                listener.onError();
            }
        }
    }

    private String newAccessToken() {
        String token = UUID.randomUUID().toString();
        tokens.edit().putString("access_token", token).apply();
        return token;
    }

    private JSONObject fields(String uid, String fields) throws JSONException {
        JSONObject user = users.get(uid);
        JSONObject selected = new JSONObject().put("uid", uid);
        for (String field : fields == null ? new String[0] : fields.split(",")) {
            selected.putOpt(field.trim().toLowerCase(), user.opt(field.trim().toLowerCase()));
        }
        return selected;
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_msg", message).put("error_data", JSONObject.NULL).toString();
    }
}
