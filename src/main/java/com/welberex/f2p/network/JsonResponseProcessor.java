/*
 * Parses answer text as a single JSON object; anything else, such as an array or empty text,
 * becomes a LibException that carries the JSONException as its cause.
 */
package com.welberex.f2p.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the text of an answer into a JSON object.
 */
public class JsonResponseProcessor {
    public JSONObject process(String text) throws LibException {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new LibException("Answer is not a JSON object", e);
        }
    }
}
