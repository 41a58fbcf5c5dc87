package com.welberex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WelberexStatTest {
    static final String HOST = "services.epicforces.example";
    static final String PATH = "/statistics/events";

    Application app;
    String tag;
    /**
     * Running total of completed send tasks the tests expect; setUp seeds it from the pool's
     * current count.
     */
    long sent;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The server's request log persists across tests, so a nanoTime-based name lets received
        // pick out only this test's events.
        tag = "T" + System.nanoTime();
        WelberexStat.setUserId("player-1");
        sent = pool().getCompletedTaskCount();
    }

    @Test
    public void onlineEventReachesServerAndNothingIsKept() throws Exception {
        StandInServer.put(HOST, PATH, "ok");
        WelberexStat.startSession(app, "epicforces", "secret");
        Map<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        WelberexStat.logEvent(tag, params);
        // Two sends are expected: the START_SESSION event and the logged event.
        awaitSent(2);

        String body = received(tag);
        assertTrue(body, body.contains("app_id=epicforces") && body.contains("user_id=player-1")
                && body.contains("\"level\":\"3\""));
        assertEquals(0, kept().length);
    }

    @Test
    public void offlineEventsAreKeptAndResentAtNextSession() throws Exception {
        StandInServer.put(HOST, PATH, "ok");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes WelberexStat treat itself as offline, so events go to
        // files and no send task runs.
        shadowOf(cm).setActiveNetworkInfo(null);
        WelberexStat.startSession(app, "epicforces", "secret");
        WelberexStat.logEvent(tag);
        awaitSent(0);
        assertEquals(2, kept().length);  // START_SESSION and the event
        assertEquals("", received(tag));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a network is back, the new session sends three things: the two kept events and its
        // own START_SESSION.
        WelberexStat.startSession(app, "epicforces", "secret");
        awaitSent(3);
        // Events resent from files carry the network status they were logged under.
        assertTrue(received(tag).contains("\"networkStatus\":\"OFFLINE\""));
        assertEquals(0, kept().length);
    }

    @Test
    public void failedSendIsKeptAndStaysKeptWhileResendingFails() throws Exception {
        // With the route removed the server answers 404, which counts as a failed send.
        StandInServer.remove(HOST, PATH);  // the server answers 404
        WelberexStat.startSession(app, "epicforces", "secret");
        WelberexStat.logEvent(tag);
        awaitSent(2);
        assertTrue(received(tag).length() > 0);
        assertEquals(2, kept().length);

        WelberexStat.startSession(app, "epicforces", "secret");
        awaitSent(3);
        assertEquals(3, kept().length);  // the two resent ones again, plus the new START_SESSION
    }

    File[] kept() {
        // Each kept event is one file in the private "welberex_events" directory.
        return app.getDir("welberex_events", Context.MODE_PRIVATE).listFiles();
    }

    /** The bodies of every event posted with this test's name. */
    String received(String name) {
        StringBuilder sb = new StringBuilder();
        for (StandInServer.Request r : StandInServer.requests(HOST))
            if (r.path.equals(PATH) && r.bodyText().contains("name=" + name + "&"))
                sb.append(URLDecoder.decode(r.bodyText(), StandardCharsets.UTF_8));
        return sb.toString();
    }

    /** Waits until WelberexStat's sending threads have finished n more sends. */
    void awaitSent(int n) throws Exception {
        sent += n;
        // Polls every 50 ms for at most 600 rounds, which is about 30 seconds.
        for (int i = 0; i < 600 && pool().getCompletedTaskCount() < sent; i++)
            Thread.sleep(50);
        // The check is for equality, so an extra unexpected send also fails the test.
        assertEquals(sent, pool().getCompletedTaskCount());
    }

    static ThreadPoolExecutor pool() throws Exception {
        // The static "service" field is read as a ThreadPoolExecutor because only that type
        // exposes getCompletedTaskCount.
        Field f = WelberexStat.class.getDeclaredField("service");
        f.setAccessible(true);
        return (ThreadPoolExecutor) f.get(null);
    }
}
