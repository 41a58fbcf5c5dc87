/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in service, not rebuilt). connect() signs in as if
 * the user chose an account and calls onConnected later on the main thread; a ConnectionResult a test or
 * example put in `failure` is answered to the next connect instead. The client also holds the signed-in
 * player's data on the service (filled by the Games and Plus stand-ins from what the code sent, and by tests
 * or examples), and the listeners the code registered, which hear of received requests and completed quests.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            // The API is ignored here, whereas in Play services it decides which services the
            // client connects to.
            return this;
        }

        public Builder addScope(Scope scope) {
            // The scope is ignored here, so no permission is requested.
            return this;
        }

        public Builder setGravityForPopups(int gravity) {
            // The gravity is ignored here.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /** The signed-in player's ids on the service (null: the service gives none). */
    public String playerId, plusId;
    /** Answered to the next connect instead of signing in. */
    public ConnectionResult failure;
    /** What the code sent: unlocked achievements, achievement steps, best leaderboard scores, event counts, claimed quest milestones. */
    public final Set<String> unlocked = new HashSet<String>();
    public final Map<String, Integer> steps = new HashMap<String, Integer>();
    public final Map<String, Long> scores = new HashMap<String, Long>();
    public final Map<String, Integer> events = new HashMap<String, Integer>();
    public final Map<String, String> claims = new HashMap<String, String>();
    /** Requests other players sent to this one and not yet accepted or dismissed. */
    public final List<GameRequest> inbox = new ArrayList<GameRequest>();
    public QuestUpdateListener questListener;
    public OnRequestReceivedListener requestListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Builder builder;
    private boolean connected, connecting;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                ConnectionResult result = failure;
                failure = null;
                if (result != null) {
                    for (OnConnectionFailedListener listener : builder.failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                } else {
                    connected = true;
                    for (ConnectionCallbacks callbacks : builder.callbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        questListener = null;
        requestListener = null;
    }

    /** Another player's request arrives: kept in the inbox; a registered listener hears of it on the main thread. */
    public void receive(final GameRequest request) {
        inbox.add(request);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (requestListener != null) {
                    requestListener.onRequestReceived(request);
                }
            }
        });
    }

    /** A quest of the player is completed on the service; a registered listener hears of it on the main thread. */
    public void complete(final Quest quest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (questListener != null) {
                    questListener.onQuestCompleted(quest);
                }
            }
        });
    }
}
