/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): one request to the graph. The graph
 * is the stand-in's own state, `graph` (path -> object; an edge is an object whose "data" array lists its
 * objects): a test or example puts in what the service holds, a POST adds an object under a new id and to the
 * edge it was posted to. A GET of a path the graph holds nothing for, or any request without an open session,
 * answers with the graph's error. Callbacks come later on the main thread, as executeAsync's do.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    /** The service's graph: what tests or examples put in and what the code posted. */
    public static final Map<String, JSONObject> graph = new ConcurrentHashMap<String, JSONObject>();

    private static final Pattern BATCH_REFERENCE = Pattern.compile("\\{result=([^:}]+):\\$\\.(\\w+)\\}");
    private static long lastId = 100000000000000L;

    final Callback callback;
    String batchEntryName;
    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                List<GraphUser> users = null;
                if (response.getError() == null) {
                    users = new ArrayList<GraphUser>();
                    JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        users.add(new Response.Node(data.optJSONObject(i)));
                    }
                }
                callback.onCompleted(users, response);
            }
        });
    }

    public void setBatchEntryName(String batchEntryName) {
        this.batchEntryName = batchEntryName;
    }

    /**
     * Returns nothing here, where the SDK returns a RequestAsyncTask, and this stub reads and
     * writes the graph on the main thread instead of in the background.
     */
    public void executeAsync() {
        RequestBatch batch = new RequestBatch();
        batch.add(this);
        batch.executeAsync();
    }

    /** What the graph answers; results of earlier named requests of the batch fill references to them. */
    Response run(Map<String, GraphObject> named) {
        // A null session fails here just like an unopened one, whereas the SDK sends a request
        // that has no session, only without an access token.
        if (session == null || !session.isOpened()) {
            return error(-1, "FacebookException", "Session provided to a Request in un-opened state.");
        }
        try {
            synchronized (graph) {
                JSONObject node = graph.get(graphPath);
                if (method == HttpMethod.GET) {
                    return node == null ? error(100, "GraphMethodException", "Unsupported get request.")
                            : new Response(fields(node, parameters.getString("fields")), null);
                }
                if (node != null && node.optJSONArray("data") == null) {
                    return error(100, "GraphMethodException", "Unsupported post request.");
                }
                JSONObject created = new JSONObject();
                for (String key : parameters.keySet()) {
                    String value = resolve(String.valueOf(parameters.get(key)), named);
                    if (value == null) {
                        return error(100, "OAuthException", "Batch reference could not be resolved: " + parameters.get(key));
                    }
                    created.put(key, value);
                }
                String id = String.valueOf(++lastId);
                created.put("id", id);
                graph.put(id, created);
                if (node == null) {
                    graph.put(graphPath, node = new JSONObject().put("data", new JSONArray()));
                }
                node.getJSONArray("data").put(created);
                return new Response(new JSONObject().put("id", id), null);
            }
        } catch (JSONException e) {
            return error(-1, "FacebookException", e.toString());
        }
    }

    private static Response error(int code, String type, String message) {
        return new Response(null, new FacebookRequestError(code, type, message));
    }

    private static JSONObject fields(JSONObject node, String fields) throws JSONException {
        if (fields == null) {
            return node;
        }
        JSONObject selected = new JSONObject().putOpt("id", node.opt("id"));
        for (String field : fields.split(",")) {
            String name = field.trim().split("[.{(]")[0];
            selected.putOpt(name, node.opt(name));
        }
        return selected;
    }

    private static String resolve(String value, Map<String, GraphObject> named) {
        // Only a single top-level field after $. matches, so a deeper path such as $.data.0.id
        // stays in the value as literal text, where the Graph API would resolve it.
        Matcher m = BATCH_REFERENCE.matcher(value);
        StringBuffer resolved = new StringBuffer();
        while (m.find()) {
            GraphObject result = named.get(m.group(1));
            Object field = result == null ? null : result.getInnerJSONObject().opt(m.group(2));
            if (field == null) {
                return null;
            }
            m.appendReplacement(resolved, Matcher.quoteReplacement(field.toString()));
        }
        return m.appendTail(resolved).toString();
    }
}
