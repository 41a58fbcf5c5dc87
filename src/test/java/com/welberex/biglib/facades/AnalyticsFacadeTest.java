/*
 * Drives AnalyticsFacade's static API and checks what reaches Flurry and AppsFlyer, whose received
 * calls are kept in static fields. setUp clears those fields and reloads the facade's properties
 * config from a temporary file, so a config loaded by one test does not govern the next. AppsFlyer
 * is switched on or off by writing SupportedFeaturesHelper's feature array through reflection.
 */
package com.welberex.biglib.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.welberex.SupportedFeaturesHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFacadeTest {
    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).create().get();
        FlurryAgent.events.clear();
        FlurryAgent.errors.clear();
        FlurryAgent.openSessions = 0;
        AppsFlyerLib.events.clear();
        AppsFlyerLib.trackedStarts = 0;
        AppsFlyerLib.appUserId = null;
        // no key configured, event logging on
        AnalyticsFacade.loadConfigFromPropertiesFile(config("flurryAPIKey=\neventLoggingEnabled=true\n"));
    }

    @Test
    public void callsReachFlurryAndAppsFlyer() throws Exception {
        // The feature string must match exactly as written here for AppsFlyer to be enabled.
        features("enable_apps_flayer");
        AnalyticsFacade.onApplicationStarted(activity);
        AnalyticsFacade.onStartSession(activity);
        AnalyticsFacade.setAppVersion("1.2");
        AnalyticsFacade.setUserId("u1");
        // A revenue call reaches Flurry as an event carrying currency and price params. It reaches
        // AppsFlyer as a purchase event plus a currency code.
        AnalyticsFacade.trackRevenue("USD", 1.99f);
        AnalyticsFacade.logEvent("Level", Collections.singletonMap("n", "3"));
        AnalyticsFacade.logError("load", "pack", new IOException("x"));
        assertEquals("epicforces-flurry-key", FlurryAgent.apiKey);
        // The session count is checked before onEndSession, which brings it back to 0.
        assertEquals(1, FlurryAgent.openSessions);
        AnalyticsFacade.onEndSession(activity);

        assertEquals(0, FlurryAgent.openSessions);
        assertEquals("1.2", FlurryAgent.versionName);
        assertEquals("u1", FlurryAgent.userId);
        assertEquals(2, FlurryAgent.events.size());
        // The params are copied into a TreeMap so they print in key order, whatever map type
        // Flurry stored.
        assertEquals("{currency=USD, price=1.99}", String.valueOf(new TreeMap<>(FlurryAgent.events.get(0).params)));
        assertEquals("Level", FlurryAgent.events.get(1).id);
        // Errors are recorded as "id: message (exception class name)".
        assertEquals("[load: pack (java.io.IOException)]", FlurryAgent.errors.toString());
        assertEquals(1, AppsFlyerLib.trackedStarts);
        assertEquals("u1", AppsFlyerLib.appUserId);
        assertEquals("USD", AppsFlyerLib.currencyCode);
        assertEquals("[purchase=1.99]", AppsFlyerLib.events.toString());
    }

    @Test
    public void appsFlyerStaysSilentWithoutItsFeature() throws Exception {
        // Calling with no arguments stores an empty feature array, so every feature check fails.
        features();
        AnalyticsFacade.onApplicationStarted(activity);
        AnalyticsFacade.setUserId("u2");
        AnalyticsFacade.trackRevenue("USD", 2f);
        assertEquals(0, AppsFlyerLib.trackedStarts);
        // Without the feature, the user id is withheld from AppsFlyer too, not just the start call
        // and the revenue.
        assertEquals(null, AppsFlyerLib.appUserId);
        assertTrue(AppsFlyerLib.events.isEmpty());
    }

    @Test
    public void configGivesKeyAndSwitchDropsEventsButNotErrors() throws Exception {
        // This overrides setUp's config with an explicit key and event logging turned off.
        AnalyticsFacade.loadConfigFromPropertiesFile(config("flurryAPIKey=cfg-key\neventLoggingEnabled=false\n"));
        AnalyticsFacade.onApplicationStarted(activity);
        AnalyticsFacade.onStartSession(activity);
        AnalyticsFacade.logEvent("Dropped");
        // trackRevenue is logged as an event, so it is dropped along with "Dropped", leaving
        // events empty.
        AnalyticsFacade.trackRevenue("USD", 1f);
        AnalyticsFacade.logError("e", "p", "Cls");
        assertEquals("cfg-key", FlurryAgent.apiKey);
        assertTrue(FlurryAgent.events.isEmpty());
        // logError is not affected by the event switch.
        assertEquals(1, FlurryAgent.errors.size());

        // The switch can be turned back on at run time without reloading the config.
        AnalyticsFacade.setEventLoggingEnabled(true);
        AnalyticsFacade.logEvent("Kept");
        assertEquals("Kept", FlurryAgent.events.get(0).id);
    }

    File config(String text) throws IOException {
        File f = File.createTempFile("analytics", ".properties");
        // The text is written as UTF-8 into a real file, because loadConfigFromPropertiesFile
        // takes a File.
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static void features(String... names) throws Exception {
        Field f = SupportedFeaturesHelper.class.getDeclaredField("mSupportedFeatures");
        f.setAccessible(true);
        // The first argument is null because the field is static. This replaces whatever feature
        // list an earlier test left.
        f.set(null, names);
    }
}
