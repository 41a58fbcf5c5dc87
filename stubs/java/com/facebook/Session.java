/*
 * Stand-in for the Facebook Android SDK 3.x Session (a sign-in service, not rebuilt). Opening it asks the user to
 * sign in and grant the permissions; the stand-in's user does so on the next turn of the main loop, unless the
 * login's activity result (onActivityResult with the request's code) came first, e.g. a cancel. The token and
 * permissions are cached in the application's preferences, so a later Session loads them and reopens without UI;
 * closeAndClearTokenInformation clears them. State changes reach the callbacks later, on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();
        private int requestCode = DEFAULT_REQUEST_CODE;

        /**
         * The activity is ignored here, and no login screen is started from it.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Ignored here, as is setLoginBehavior, whereas in the SDK both shape the login.
         */
        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static final int DEFAULT_REQUEST_CODE = 0xface;
    private static final String CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
    private static Session activeSession;

    private final SharedPreferences cache;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String token;
    private List<String> permissions = new ArrayList<String>();
    private Authorization pending;

    /** A login or permission request waiting for the user. */
    private static final class Authorization {
        final int requestCode;
        final List<String> permissions;
        final boolean opening;

        Authorization(int requestCode, List<String> permissions, boolean opening) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.opening = opening;
        }
    }

    /**
     * No application id is read here, whereas the SDK's constructor takes it from the manifest
     * metadata and throws when there is none.
     */
    public Session(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        token = cache.getString("token", null);
        if (token != null) {
            state = SessionState.CREATED_TOKEN_LOADED;
            permissions.addAll(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * The tokenCachingStrategy argument is ignored, and the application's preferences are always
     * the cache.
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        Bundle saved = bundle.getBundle(SAVE_KEY);
        if (saved == null) {
            return null;
        }
        Session session = new Session(context);
        session.state = SessionState.valueOf(saved.getString("state"));
        session.token = saved.getString("token");
        session.permissions = saved.getStringArrayList("permissions");
        if (callback != null) {
            session.addCallback(callback);
        }
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            Bundle saved = new Bundle();
            saved.putString("state", session.state.name());
            saved.putString("token", session.token);
            saved.putStringArrayList("permissions", new ArrayList<String>(session.permissions));
            bundle.putBundle(SAVE_KEY, saved);
        }
    }

    /** Opens a new active session when a token is cached or login UI is allowed, else returns null. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    /**
     * Any permissions are taken here, whereas the SDK's openForRead throws a FacebookException
     * when a publish permission is among them.
     */
    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    private void open(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
        }
        if (request.callback != null) {
            addCallback(request.callback);
        }
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.OPENING, null);
            authorize(new Authorization(request.requestCode, request.permissions, true));
        }
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    private void requestNewPermissions(NewPermissionsRequest request) {
        if (!isOpened() || pending != null) {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open or has a pending request.");
        }
        authorize(new Authorization(DEFAULT_REQUEST_CODE, request.permissions, false));
    }

    private void authorize(final Authorization authorization) {
        pending = authorization;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pending == authorization) {
                    finish(true, null);
                }
            }
        });
    }

    private void finish(boolean granted, Exception error) {
        Authorization authorization = pending;
        pending = null;
        if (granted) {
            if (authorization.opening) {
                token = UUID.randomUUID().toString();
            }
            for (String permission : authorization.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
            cache.edit().putString("token", token).putString("permissions", TextUtils.join(",", permissions)).apply();
            setState(authorization.opening ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        } else {
            setState(authorization.opening ? SessionState.CLOSED_LOGIN_FAILED : state, error);
        }
    }

    /** The login activity's result: RESULT_OK signs in, anything else fails the pending request. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (pending == null || pending.requestCode != requestCode) {
            return false;
        }
        // A cancel yields a plain FacebookException here, whereas the SDK reports it as a
        // FacebookOperationCanceledException.
        finish(resultCode == Activity.RESULT_OK, resultCode == Activity.RESULT_OK ? null : new FacebookException("Log in attempt was cancelled."));
        return true;
    }

    public void closeAndClearTokenInformation() {
        cache.edit().clear().apply();
        token = null;
        permissions = new ArrayList<String>();
        pending = null;
        if (!isClosed()) {
            boolean hadToken = state != SessionState.CREATED && state != SessionState.OPENING;
            setState(hadToken ? SessionState.CLOSED : SessionState.CLOSED_LOGIN_FAILED, null);
        }
    }

    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }
}
