/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): the answer to one graph request,
 * either an object or an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(JSONObject json, FacebookRequestError error) {
        this.graphObject = json == null ? null : new Node(json);
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }

    /** A graph object over its JSON; nested objects and arrays keep their JSON types. */
    static final class Node implements GraphUser {
        private final JSONObject json;

        Node(JSONObject json) {
            this.json = json;
        }

        @Override
        public Map<String, Object> asMap() {
            // This builds a copy, so changing the map leaves the JSON as it is, whereas the SDK's
            // asMap is backed by the inner JSON object.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
            return map;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public String getName() {
            return json.optString("name", null);
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
