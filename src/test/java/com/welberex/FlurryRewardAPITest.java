/*
 * Checks that the reward API turns the answer from the Flurry installs path into engine calls,
 * which a shadow of GameView's native methods records. StandInServer answers the request.
 * EngineGameView appends each reward count, then -1 for completion, to one static list that setUp
 * clears. The first test goes through the activity: the answer arrives on another thread, so the
 * test polls for the -1. The second test calls the API directly with 5 and reads the list right
 * after each call.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import com.sellarix.epicforces.EpicForcesActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlurryRewardAPITest.EngineGameView.class)
public class FlurryRewardAPITest {
    static final String HOST = "api.flurry.com";
    static final String PATH = "/rewards/Installs";

    /** What reached the engine through GameView: each reward, then -1 for the completion. */
    @Implements(GameView.class)
    public static class EngineGameView extends ShadowGLSurfaceView {
        /**
         * Static, so every shadowed view writes to the same list. Each write locks the list
         * because rewards can arrive off the test thread while the test polls it.
         */
        static final List<Long> calls = new ArrayList<Long>();

        @Implementation
        protected void nativeOnReward(long count) {
            synchronized (calls) { calls.add(count); }
        }

        @Implementation
        protected void nativeOnRewardComplete() {
            synchronized (calls) { calls.add(-1L); }
        }
    }

    EpicForcesActivity activity;
    GameView view;

    @Before
    public void setUp() {
        StandInServer.start();
        EngineGameView.calls.clear();
        activity = Robolectric.buildActivity(EpicForcesActivity.class).get();
        view = new GameView(activity, null);
    }

    @Test
    public void installTimesReachTheEngineSortedAfterTheServerTime() throws Exception {
        StandInServer.put(HOST, PATH, "<installs><install><installTimestamp>300</installTimestamp></install>"
                + "<install><installTimestamp>100</installTimestamp></install>"
                + "<install><installTimestamp>200</installTimestamp></install></installs>");
        activity.SetStatisticsDetails("details");  // makes the reward API with the Flurry codes
        // Two seconds of slack, then truncated to whole seconds in the check: a before of 1234567
        // ms accepts a server time from 1234000 on.
        long before = System.currentTimeMillis() - 2000;
        activity.RequestRewards(view, 0);
        // Waits at most 600 × 50 ms, that is 30 s, for the completion marker before asserting.
        for (int i = 0; i < 600 && !EngineGameView.calls.contains(-1L); i++)
            Thread.sleep(50);

        List<Long> got = EngineGameView.calls;
        // One server time first, then the three installs in ascending order, then the -1 marker.
        assertEquals(5, got.size());
        assertTrue("server time " + got.get(0), got.get(0) >= before / 1000 * 1000);
        assertEquals("[100, 200, 300, -1]", got.subList(1, 5).toString());
        StandInServer.Request r = StandInServer.requests(HOST).get(StandInServer.requests(HOST).size() - 1);
        assertTrue(r.query, r.query.startsWith("apiAccessCode=epicforces-flurry-access&apiKey=epicforces-flurry-key&UDID="));
    }

    @Test
    public void laterRequestsSkipTheServerTimeAndMalformedAnswersStillComplete() {
        FlurryRewardAPI api = new FlurryRewardAPI(activity, "code", "key");
        // Whitespace and the character reference inside the timestamp still parse to 70, as the
        // assertion expects.
        StandInServer.put(HOST, PATH, "<installs><installTimestamp> 7&#48;\n</installTimestamp></installs>");
        api.RequestRewards(view, 5);
        assertEquals("[70, -1]", EngineGameView.calls.toString());

        EngineGameView.calls.clear();
        StandInServer.put(HOST, PATH, "not xml");
        api.RequestRewards(view, 5);
        assertEquals("[-1]", EngineGameView.calls.toString());

        EngineGameView.calls.clear();
        StandInServer.put(HOST, PATH, "<installs><installTimestamp>soon</installTimestamp></installs>");
        // The number error reaches the caller, yet the completion marker has already been
        // recorded.
        assertThrows(NumberFormatException.class, () -> api.RequestRewards(view, 5));
        assertEquals("[-1]", EngineGameView.calls.toString());
    }
}
