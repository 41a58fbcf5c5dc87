/*
 * Checks that MRGSTransferManager keeps a buffered item when sending fails and delivers it on a
 * later send. With the api path removed, the first send leaves the item queued; after the path
 * answers "ok", send returns 0. The request log should then show two POSTs carrying this item's
 * body, each with the GET entries plus appId in the query.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {

    @Test
    public void queuedItemReachesServerAndFailedSendIsKeptForTheNext() {
        MRGService.instance().onStart(Robolectric.buildActivity(Activity.class).setup().get());
        StandInServer.start();
        StandInServer.remove("mrgs.service.example", "/mrgs/api.php");
        // A random mark picks out this item's body among all the requests logged for the host.
        String mark = UUID.randomUUID().toString();
        MRGSMap item = new MRGSMap("GET", new MRGSMap("action", "gameEvent"));
        item.put("POST", new MRGSMap("mark", mark));
        MRGSTransferManager.addToSendingBuffer(item);

        // send gives a result above 0 while the item is still kept, and 0 once it has been
        // delivered.
        assertTrue(MRGSTransferManager.send() > 0);
        StandInServer.put("mrgs.service.example", "/mrgs/api.php", "ok");
        assertEquals(0, MRGSTransferManager.send());
        int tries = 0;
        for (StandInServer.Request r : StandInServer.requests("mrgs.service.example"))
            if (r.bodyText().equals("mark=" + mark)) {
                assertEquals("POST", r.method);
                assertEquals("action=gameEvent&appId=25", r.query);
                tries++;
            }
        // Two tries are expected: the failed one and the delivered one.
        assertEquals(2, tries);
    }
}
