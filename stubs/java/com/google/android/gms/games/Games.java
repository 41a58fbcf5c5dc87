/*
 * Stand-in for Google Play games services' Games entry point (a sign-in service, not rebuilt). Every call needs a
 * connected client, as the real API does; what the code sends (achievements, scores, events, quest claims,
 * accepted or dismissed requests, listeners) changes the player's data the GoogleApiClient holds, and data
 * calls answer from it. The games screens (achievements, leaderboard, quests, send request) are intents.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class Games {
    public static final Api API = new Api();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final QuestsApi Quests = new QuestsApi();
    public static final EventsApi Events = new EventsApi();
    public static final PlayersApi Players = new PlayersApi();
    public static final Requests Requests = new RequestsApi();

    private static final String PREFIX = "com.google.android.gms.games.";

    /** Signs the player out of games; the next connect signs in again as if the user chose the account. */
    public static void signOut(GoogleApiClient client) {
        // This only checks that the client is connected, so the player stays signed in; Play games
        // services signs the account out and returns a pending status.
        connected(client);
    }

    static GoogleApiClient connected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return client;
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            connected(client).unlocked.add(id);
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            // Steps are only added up here; Play games services also unlocks an incremental
            // achievement once its total is reached.
            connected(client).steps.merge(id, numSteps, Integer::sum);
        }

        public void setSteps(GoogleApiClient client, String id, int numSteps) {
            connected(client).steps.merge(id, numSteps, Math::max);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            connected(client);
            return new Intent(PREFIX + "VIEW_ACHIEVEMENTS");
        }
    }

    public static final class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            connected(client).scores.merge(leaderboardId, score, Math::max);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            connected(client);
            return new Intent(PREFIX + "VIEW_LEADERBOARD_SCORES").putExtra(PREFIX + "LEADERBOARD_ID", leaderboardId);
        }
    }

    public static final class QuestsApi {
        public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
            connected(client);
            return new Intent(PREFIX + "SHOW_QUESTS").putExtra(PREFIX + "QUEST_SELECTORS", questSelectors);
        }

        public void claim(GoogleApiClient client, String questId, String milestoneId) {
            connected(client).claims.put(questId, milestoneId);
        }

        public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
            connected(client).questListener = listener;
        }
    }

    public static final class EventsApi {
        public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
            connected(client).events.merge(eventId, incrementAmount, Integer::sum);
        }
    }

    public static final class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient client) {
            return connected(client).playerId == null ? null : new Player(client.playerId);
        }
    }

    private static final class RequestsApi implements Requests {
        @Override
        public Intent getSendIntent(GoogleApiClient client, int type, byte[] payload, int requestLifetimeDays, Bitmap icon, String description) {
            connected(client);
            return new Intent(PREFIX + "SEND_REQUEST").putExtra(PREFIX + "REQUEST_TYPE", type).putExtra(PREFIX + "PAYLOAD", payload)
                    .putExtra(PREFIX + "REQUEST_LIFETIME", requestLifetimeDays).putExtra(PREFIX + "ICON", icon)
                    .putExtra(PREFIX + "DESCRIPTION", description);
        }

        /** The inbound requests held when the result is delivered; a client disconnected by then gets a failure status. */
        @Override
        public PendingResult<LoadRequestsResult> loadRequests(final GoogleApiClient client, int requestDirection, int types, int sortOrder) {
            // The direction, types and sort order are ignored here; only the inbound requests in
            // the inbox are returned.
            connected(client);
            return new PendingResult<LoadRequestsResult>(new Supplier<LoadRequestsResult>() {
                @Override
                public LoadRequestsResult get() {
                    final Status status = new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
                    final List<GameRequest> held = new ArrayList<GameRequest>(client.inbox);
                    return new LoadRequestsResult() {
                        @Override
                        public Status getStatus() {
                            return status;
                        }

                        @Override
                        public GameRequestBuffer getRequests(int type) {
                            List<GameRequest> ofType = new ArrayList<GameRequest>();
                            for (GameRequest request : held) {
                                if (request.getType() == type) {
                                    ofType.add(request);
                                }
                            }
                            return new GameRequestBuffer(ofType);
                        }
                    };
                }
            });
        }

        @Override
        public void dismissRequest(GoogleApiClient client, String requestId) {
            take(connected(client), requestId);
        }

        /** Each pending request held is taken from the inbox (outcome 0); any other id fails (outcome 1). */
        @Override
        public PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient client, List<String> requestIds) {
            connected(client);
            final Map<String, Integer> outcomes = new HashMap<String, Integer>();
            for (String requestId : requestIds) {
                outcomes.put(requestId, take(client, requestId) ? 0 : 1);
            }
            return new PendingResult<UpdateRequestsResult>(new Supplier<UpdateRequestsResult>() {
                @Override
                public UpdateRequestsResult get() {
                    return new UpdateRequestsResult() {
                        @Override
                        public Set<String> getRequestIds() {
                            return outcomes.keySet();
                        }

                        @Override
                        public int getRequestOutcome(String requestId) {
                            return outcomes.get(requestId);
                        }
                    };
                }
            });
        }

        @Override
        public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
            connected(client).requestListener = listener;
        }

        private static boolean take(GoogleApiClient client, String requestId) {
            for (Iterator<GameRequest> i = client.inbox.iterator(); i.hasNext();) {
                GameRequest request = i.next();
                if (request.getRequestId().equals(requestId) && request.getStatus() == 0) {
                    i.remove();
                    return true;
                }
            }
            return false;
        }
    }
}
