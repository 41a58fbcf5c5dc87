/*
 * Forwards app starts, the user id and revenue to AppsFlyerLib behind a feature check.
 * trackAppStarts must run first because it stores the context that trackRevenue needs, and revenue
 * sent before that is silently dropped.
 */
package com.welberex.biglib.utils.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.welberex.SupportedFeaturesHelper;

/**
 * Static adapter over AppsFlyer's tracking SDK. Every call does nothing unless the
 * "enable_apps_flayer" feature is listed.
 */
public class AppsFlyerAdapter {

    private static final String PURCHASE_EVENT = "purchase";

    private static Context sContext = null;

    public static void trackAppStarts(Context context) {
        if (!SupportedFeaturesHelper.isAppsFlyerSupported())
            return;
        // Keeps the application context rather than the caller's, so the static field never holds
        // on to an activity.
        sContext = context.getApplicationContext();
        AppsFlyerLib.sendTracking(sContext);
    }

    public static void setUserId(String userId) {
        if (SupportedFeaturesHelper.isAppsFlyerSupported())
            AppsFlyerLib.setAppUserId(userId);
    }

    /**
     * Revenue is sent as a purchase event, so it needs the context of trackAppStarts.
     */
    public static void trackRevenue(String currency, float price) {
        if (!SupportedFeaturesHelper.isAppsFlyerSupported() || sContext == null)
            return;
        AppsFlyerLib.setCurrencyCode(currency);
        // The price is sent as text: 1.99f becomes "1.99".
        AppsFlyerLib.sendTrackingWithEvent(sContext, PURCHASE_EVENT, Float.toString(price));
    }
}
