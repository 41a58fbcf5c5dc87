/*
 * Checks AdmanService and Sender's request queue directly. A stat queued with Sender.addStat
 * starts the service. The service sends nothing while the broadcast network state is disconnected,
 * then sends the queue and stops itself once connected. A stat to a path with no answer put on the
 * server is tried three times and then dropped, as drain ending with an empty queue shows.
 */
package com.my.android.adman.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import com.my.android.adman.Platform;
import com.my.android.adman.net.Sender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdmanServiceTest {
    Application app = RuntimeEnvironment.getApplication();

    private int hits(String path, int since) {
        int n = 0;
        for (StandInServer.Request r : Platform.requests(Platform.AD, since))
            if (r.path.equals(path)) n++;
        return n;
    }

    /** Broadcasts the network state, then runs the main looper until done (at most 30 s). */
    private void network(NetworkInfo.State state, BooleanSupplier done) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast, so ConnectivityManager reports the same
        // state the broadcast announces.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls every 20 ms, at most 1500 times (30 seconds), idling the main looper each time so
        // posted work runs.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sendsOnlyWhileConnectedAndStopsWhenEmpty() throws InterruptedException {
        Platform.serve();
        StandInServer.put(Platform.AD, "/s/one", "");
        int before = StandInServer.requests(Platform.AD).size();
        Sender.addStat("https://ad.adman.example/s/one", app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdmanService.class.getName(), started.getComponent().getClassName());
        // The service is built by hand so the test decides when the network state changes.
        ServiceController<AdmanService> service = Robolectric.buildService(AdmanService.class, started).create().startCommand(0, 1);

        // The check is that nothing is sent, so there is no condition to wait for.
        network(NetworkInfo.State.DISCONNECTED, () -> true);
        assertTrue(Sender.hasRequests());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, hits("/s/one", before));

        // Waits until the service stops itself, which it does once the queue is empty.
        network(NetworkInfo.State.CONNECTED, () -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(Sender.hasRequests());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, hits("/s/one", before));
        service.destroy();
    }

    @Test
    public void failedRequestIsRepeatedThenDropped() {
        Platform.serve();
        int before = StandInServer.requests(Platform.AD).size();
        // No answer is put for /s/gone, so every try fails.
        Sender.addStat("https://ad.adman.example/s/gone", app);
        Platform.drain();
        // A first try and two repeats, after which the request is dropped.
        assertEquals(3, hits("/s/gone", before));
    }
}
