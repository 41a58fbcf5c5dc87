/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): one object the graph answered.
 */
package com.facebook.model;

import java.util.Map;

import org.json.JSONObject;

/**
 * Only these two methods are declared here, whereas the SDK's GraphObject also has getProperty,
 * setProperty, removeProperty and cast.
 */
public interface GraphObject {
    Map<String, Object> asMap();

    JSONObject getInnerJSONObject();
}
