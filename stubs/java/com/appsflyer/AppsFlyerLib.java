/*
 * Stand-in for AppsFlyer's install-tracking SDK (an outside ad-tracking service, not rebuilt). It records the
 * tracked starts, the user id, the currency and the events it is given.
 */
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AppsFlyerLib {
    public static int trackedStarts;
    public static String appUserId;
    public static String currencyCode;
    /** Each event as "name=value". */
    public static final List<String> events = new ArrayList<String>();

    public static synchronized void sendTracking(Context context) {
        // Only counts the call, whereas the SDK reports the launch to its servers.
        trackedStarts++;
    }

    public static synchronized void setAppUserId(String id) {
        appUserId = id;
    }

    public static synchronized void setCurrencyCode(String code) {
        currencyCode = code;
    }

    public static synchronized void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        events.add(eventName + "=" + eventValue);
    }
}
