/*
 * Checks AdmanTracker's install report for app id "app1" through one app lifetime. While the
 * server answers 500, the report is sent three times and the stored flag is written as false. Once
 * the server answers, one init sends a single "install" event and sets the flag, and a second init
 * in the same process sends nothing. An install-referrer broadcast to AdmanReferrerReceiver then
 * sends an "install_referrer" event, stores the referrer and makes it readable through
 * getReferrer.
 */
package com.my.android.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdmanTrackerTest {
    Application app = RuntimeEnvironment.getApplication();

    private List<String> tracked(int since) {
        List<String> out = new ArrayList<String>();
        for (StandInServer.Request r : Platform.requests(Platform.AD, since))
            if (r.path.equals("/tracker/app1")) out.add(r.query);
        return out;
    }

    /** The tracker keeps its state for the process, so the whole life of one app is one test. */
    @Test
    public void installTrackedOnceRetriedAndSentAgainWithReferrer() {
        Platform.serve();
        SharedPreferences prefs = app.getSharedPreferences(AdmanReferrerReceiver.PREFS_NAME, Context.MODE_PRIVATE);
        StandInServer.put(Platform.AD, "/tracker/app1.status", "500");
        int before = StandInServer.requests(Platform.AD).size();
        AdmanTracker.init(app, "app1");
        Platform.drain();
        // A first try and two repeats, all failing.
        assertEquals(3, tracked(before).size());
        // getBoolean returns the default true only when the key is missing, so false shows the key
        // was written after the failures.
        assertFalse(prefs.getBoolean(AdmanReferrerReceiver.FIRST_START_KEY, true));

        StandInServer.remove(Platform.AD, "/tracker/app1");
        StandInServer.put(Platform.AD, "/tracker/app1", "");
        before = StandInServer.requests(Platform.AD).size();
        AdmanTracker.init(app, "app1");
        Platform.drain();
        // The second init makes no further request once the install event has been sent.
        AdmanTracker.init(app, "app1");
        Platform.drain();
        assertEquals(1, tracked(before).size());
        assertTrue(tracked(before).get(0).startsWith("event=install&"));
        assertTrue(prefs.getBoolean(AdmanReferrerReceiver.FIRST_START_KEY, false));

        before = StandInServer.requests(Platform.AD).size();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x")
                .setComponent(new ComponentName(app, AdmanReferrerReceiver.class)));
        Platform.drain();
        List<String> sent = tracked(before);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("event=install_referrer&")
                && sent.get(0).contains("&referrer=utm_source%3Dx"));
        assertEquals("utm_source=x", prefs.getString(AdmanReferrerReceiver.PREF_KEY, null));
        assertEquals("utm_source=x", AdmanTracker.getReferrer());
    }
}
