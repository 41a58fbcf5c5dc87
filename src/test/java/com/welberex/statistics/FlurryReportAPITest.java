/*
 * Tests FlurryReportAPI, a static wrapper around the Flurry agent, by reading what FlurryAgent
 * records: logged events, running timed events, open sessions, the key and the user id. setUp ends
 * any earlier session and clears those static records, so tests cannot see each other's events.
 * Events are logged only between a StartSession that has an activity and a non-empty key, and
 * EndSession. The last test sends the UDID report over HTTP to StandInServer, then polls until
 * both follow-up events are logged.
 */
package com.welberex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.sellarix.epicforces.EpicForcesActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FlurryReportAPITest {
    EpicForcesActivity activity;

    @Before
    public void setUp() {
        FlurryReportAPI.EndSession();
        FlurryAgent.events.clear();
        FlurryAgent.runningTimedEvents.clear();
        FlurryAgent.openSessions = 0;
        // The activity is built but not started through its lifecycle; the report methods use it
        // for resources and preferences.
        activity = Robolectric.buildActivity(EpicForcesActivity.class).get();
    }

    @Test
    public void sessionStartsOnlyWithAKeyAndEventsNeedIt() {
        // An empty key or a null activity starts no session, so the event sent next is dropped.
        FlurryReportAPI.StartSession(activity, "catalog", "", "u1");
        FlurryReportAPI.StartSession(null, "catalog", "key", "u1");
        FlurryReportAPI.SendEvent("Dropped", null, false);
        assertEquals(0, FlurryAgent.openSessions);
        assertTrue(FlurryAgent.events.isEmpty());

        FlurryReportAPI.StartSession(activity, "catalog", "key-1", "u1");
        assertEquals("key-1", FlurryAgent.apiKey);
        assertEquals("u1", FlurryAgent.userId);
        // After EndSession, events are dropped again.
        FlurryReportAPI.EndSession();
        assertEquals(0, FlurryAgent.openSessions);
        FlurryReportAPI.SendEvent("AfterEnd", null, false);
        assertTrue(FlurryAgent.events.isEmpty());
    }

    @Test
    public void eventsWithAndWithoutParamsTimedAndEnded() {
        FlurryReportAPI.StartSession(activity, "catalog", "key-1", "u1");
        Map<String, String> params = new HashMap<String, String>();
        params.put("p", "v");
        // An empty params map is logged as null params.
        FlurryReportAPI.SendEvent("Plain", new HashMap<String, String>(), false);
        FlurryReportAPI.SendEvent("WithParams", params, false);
        FlurryReportAPI.SendEvent("TimedWithParams", params, true);
        FlurryReportAPI.ReportEvent("Timed", true);
        FlurryReportAPI.ReportEvent("Named", "n", "1");
        FlurryReportAPI.ReportEvent("NoValue", "n", null);
        // NoValue logs nothing because of its null value, leaving five events, and ending Timed
        // leaves only TimedWithParams running.
        FlurryReportAPI.EndTimedEvent("Timed");

        List<FlurryAgent.LoggedEvent> e = FlurryAgent.events;
        assertEquals(5, e.size());
        assertEquals(null, e.get(0).params);
        assertEquals(params, e.get(1).params);
        assertFalse(e.get(1).timed);
        assertTrue(e.get(2).timed);
        assertEquals("Timed", e.get(3).id);
        assertEquals("{n=1}", e.get(4).params.toString());
        assertEquals("[TimedWithParams]", FlurryAgent.runningTimedEvents.toString());
    }

    @Test
    public void downloadAndPurchaseEventsComeFromTheResourceArrays() {
        FlurryReportAPI.StartSession(activity, "catalog", "key-1", "u1");
        // The label is taken from a resource array indexed by the enum value, with the extra text
        // appended, giving Failed: timeout.
        FlurryReportAPI.ReportDowloadEvent(activity, FlurryReportAPI.DownloadEventValue.FAILED, ": timeout");
        // For purchases, the parameter key joins Result with the sku, giving Resultsku1.
        FlurryReportAPI.ReportPurchaseEvent(activity, "sku1", FlurryReportAPI.PurchaseEventValue.RESTORED);
        FlurryReportAPI.ReportPurchaseEvent(activity, "sku1", 99);  // past the array: dropped

        assertEquals(2, FlurryAgent.events.size());
        assertEquals("Download", FlurryAgent.events.get(0).id);
        assertEquals("{Result=Failed: timeout}", FlurryAgent.events.get(0).params.toString());
        assertEquals("Purchase", FlurryAgent.events.get(1).id);
        assertEquals("{Resultsku1=Restored}", FlurryAgent.events.get(1).params.toString());
    }

    @Test
    public void udidReportReachesTheLoggerAndReportsItsStatus() throws Exception {
        // The server answers /track.php on the logger host with ok and keeps each request so it
        // can be inspected.
        StandInServer.start();
        StandInServer.put("udid.logger.services.example", "/track.php", "ok");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("referrer", "campaign1").commit();
        FlurryReportAPI.StartSession(activity, "catalog", "key-1", "u1");
        // Requests already recorded are counted, so only the one made by the report is checked.
        int before = StandInServer.requests("udid.logger.services.example").size();

        FlurryReportAPI.ReportUdidToWelberexServer(activity);
        // The report runs off the main thread, so this loop polls up to 600 times at 50 ms each,
        // about 30 seconds, and idles the main looper each time so posted events get logged.
        for (int i = 0; i < 600 && FlurryAgent.events.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<StandInServer.Request> got = StandInServer.requests("udid.logger.services.example");
        assertEquals(before + 1, got.size());
        // The query carries the action, the game id and the stored referrer ahead of the UDID.
        assertTrue(got.get(before).query, got.get(before).query.contains(
                "action=buy&gameId=com.sellarix.epicforces&referrer=campaign1&UDID="));
        // The first event reports the referrer and the second the HTTP status, 200.
        assertEquals("{Referrer=campaign1}", FlurryAgent.events.get(0).params.toString());
        assertEquals("{Result=200}", FlurryAgent.events.get(1).params.toString());
    }
}
