/*
 * Stand-in for Kontagent's analytics SDK (an outside analytics service, not rebuilt). It records the session,
 * device information and revenue it is given, and gives each API key one sender id of its own.
 */
package com.kontagent;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Kontagent {
    public static String apiKey;
    public static String mode;
    public static boolean sessionRunning;
    public static Map<String, String> deviceInformation;
    public static final List<Integer> revenues = new ArrayList<Integer>();
    private static final Map<String, String> senderIds = new HashMap<String, String>();

    public static synchronized void startSession(String key, Context context, String sessionMode, boolean sendApplicationAdded) {
        apiKey = key;
        mode = sessionMode;
        sessionRunning = true;
    }

    public static synchronized void stopSession() {
        sessionRunning = false;
    }

    public static synchronized void sendDeviceInformation(Map<String, String> information) {
        deviceInformation = information;
    }

    public static synchronized String getSenderId(String key) {
        String id = senderIds.get(key);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            senderIds.put(key, id);
        }
        return id;
    }

    /**
     * Only appends the amount to revenues and ignores optionalParams, whereas the SDK reports
     * revenue to the analytics service.
     */
    public static synchronized void revenueTracking(int valueInCents, Map<String, String> optionalParams) {
        revenues.add(valueInCents);
    }
}
