/*
 * Lets tests run the library's network path in Robolectric. serve starts StandInServer with empty
 * answers for the counter, stat and report paths, and requests returns the server's log after a
 * saved count. drain plays Android's part in running AdmanService for each startService the code
 * made, and returns once the service has stopped itself and Sender holds no requests. Tests call
 * serve, save a request count, act, drain and then read requests(host, count).
 */
package com.my.android.adman;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.my.android.adman.net.Sender;
import com.my.android.adman.services.AdmanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import stubs.server.StandInServer;

/** Plays the platform's part for the library's tests: runs AdmanService as startService asks. */
public final class Platform {
    public static final String AD = "ad.adman.example";
    public static final String REPORT = "report.adman.example";

    /** Starts the stand-in server; the ad server's counters and stats and the report server answer 200. */
    public static void serve() {
        StandInServer.start();
        StandInServer.put(AD, "/counter", "");
        StandInServer.put(AD, "/stat", "");
        StandInServer.put(REPORT, "/admanmobile/", "");
    }

    /** The requests that reached host after the first `since` ones. */
    public static List<StandInServer.Request> requests(String host, int since) {
        // since is a size taken earlier from StandInServer.requests(host); it must not exceed the
        // current size.
        List<StandInServer.Request> all = StandInServer.requests(host);
        return all.subList(since, all.size());
    }

    /**
     * Creates the service for each startService (with the connectivity broadcast a new receiver gets),
     * and runs the main looper until the service has emptied the queue and stopped itself.
     */
    public static void drain() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AdmanService> service = null;
        // The 30-second limit turns a queue that never empties into a test failure instead of a
        // hang.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // A service that has stopped itself is destroyed and replaced before the next
                // start, as Android would do; a running one just receives another start command.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    if (service != null) service.destroy();
                    service = Robolectric.buildService(AdmanService.class, started).create();
                    // Each new service gets the connectivity broadcast that a newly registered
                    // receiver would receive.
                    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                service.startCommand(0, 1);
                continue;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Idling may have started the service again, and that start is handled before checking
            // for the end.
            if (shadowOf(app).peekNextStartedService() != null) continue;
            // Nothing was ever started, so there is nothing to wait for.
            if (service == null) return;
            if (shadowOf(service.get()).isStoppedBySelf() && !Sender.hasRequests()) {
                service.destroy();
                return;
            }
            // Requests are still pending, so it waits briefly and checks again.
            sleep(10);
        }
        fail("the request queue was not drained");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
