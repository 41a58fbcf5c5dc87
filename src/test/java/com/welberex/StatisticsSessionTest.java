/*
 * Checks that the activity's statistics calls fan out to Flurry, to Kontagent, and to an HTTP
 * statistics endpoint served by StandInServer, as the feature list on SupportedFeaturesHelper
 * allows. setUp resets the static state recorded by those libraries and builds the activity
 * without creating it. Each test then sets the features, starts a session with
 * SetStatisticsDetails, sends events and ends the session, checking what each service received.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.flurry.android.FlurryAgent;
import com.kontagent.Kontagent;
import com.sellarix.epicforces.EpicForcesActivity;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/** GameActivity's statistics paths reach Flurry, Kontagent and the project's own statistics as the features say. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsSessionTest {
    EpicForcesActivity activity;

    @Before
    public void setUp() {
        StandInServer.start();
        // The endpoint answers "ok" so the statistics POST succeeds. awaitPosted later scans the
        // requests this host has kept.
        StandInServer.put("services.epicforces.example", "/statistics/events", "ok");
        FlurryAgent.events.clear();
        FlurryAgent.openSessions = 0;
        Kontagent.revenues.clear();
        // The activity is only built, not created, so no lifecycle callback runs before the test's
        // own direct calls.
        activity = Robolectric.buildActivity(EpicForcesActivity.class).get();
    }

    @Test
    public void sessionAndEventReachEveryEnabledService() throws Exception {
        // The static feature array is written through reflection, replacing any list left by
        // another test.
        GameRun.set(SupportedFeaturesHelper.class, "mSupportedFeatures",
                new String[] {"enable_kontagent", "enable_welberex_statistics"});
        activity.SetStatisticsDetails("details");  // the engine's call: starts the statistics session
        assertEquals("epicforces-flurry-key", FlurryAgent.apiKey);
        assertEquals(activity.GetUniqueId(), FlurryAgent.userId);
        assertTrue(Kontagent.sessionRunning);

        // nanoTime makes the event name unique, so the marker searched for in posted bodies cannot
        // match a request that an earlier test left on the server.
        String event = "iap" + System.nanoTime();
        activity.SendStatisticsEvent("iap", new HashMap<>(Collections.singletonMap("iap_v", "USD2.50")), false);
        activity.SendStatisticsEvent(event, new HashMap<>(Collections.singletonMap("k", "v")), false);
        // "USD2.50" reaches Kontagent as 250, so revenue is passed in hundredths. The second,
        // non-iap event adds no revenue.
        assertEquals("[250]", Kontagent.revenues.toString());
        // Index 1 is used because the iap event was logged to Flurry first.
        assertEquals(event, FlurryAgent.events.get(1).id);
        // The POST is made off the test thread, so its body is polled for rather than checked at
        // once. The trailing & stops a longer name that starts with this one from matching.
        assertTrue(awaitPosted("name=" + event + "&"));

        activity.EndStatisticsSesion();
        assertEquals(0, FlurryAgent.openSessions);
        assertFalse(Kontagent.sessionRunning);
    }

    @Test
    public void disabledServicesGetNothing() throws Exception {
        GameRun.set(SupportedFeaturesHelper.class, "mSupportedFeatures", new String[0]);
        // This is set false first, so the check below proves the session was never started rather
        // than reading a value left by the other test.
        Kontagent.sessionRunning = false;
        activity.SetStatisticsDetails("details");
        activity.SendStatisticsEvent("iap", Collections.singletonMap("iap_v", "USD1"), false);
        assertFalse(Kontagent.sessionRunning);
        assertTrue(Kontagent.revenues.isEmpty());
        // With no features enabled, Flurry still receives the event, while Kontagent receives
        // neither session nor revenue.
        assertEquals("iap", FlurryAgent.events.get(0).id);
        activity.EndStatisticsSesion();
    }

    static boolean awaitPosted(String marker) throws InterruptedException {
        // The loop polls every 50 ms up to 600 times, about 30 seconds. On timeout it returns
        // false, so the caller's assertTrue fails instead of hanging.
        for (int i = 0; i < 600; i++) {
            for (StandInServer.Request r : StandInServer.requests("services.epicforces.example"))
                if (r.bodyText().contains(marker))
                    return true;
            Thread.sleep(50);
        }
        return false;
    }
}
