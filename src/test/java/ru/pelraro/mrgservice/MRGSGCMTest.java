/*
 * Pushes GCM broadcasts through the manifest receiver into MRGSGCMIntentService to test both
 * paths. Registration stores the token and queues it for the MRGS server, and unregistration
 * clears it. A push message becomes a notification that opens MRGSGCMActivity, after the static
 * delegate has been told. deliver plays Android's part: it sends the ordered broadcast, checks
 * that the intent service was the one started, and runs that service's handleIntent synchronously.
 * Both tests clear MRGService's context first, so the code must work without an onStart.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSGCMTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Android's part: the ordered GCM broadcast reaches the manifest receiver, which starts the service. */
    private void deliver(Intent intent) {
        // Clearing the started services first makes the next started service the one this
        // broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendOrderedBroadcast(intent, null);
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MRGSGCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(MRGSGCMIntentService.class, service).create().handleIntent();
    }

    @Test
    public void registrationReachesOnRegisteredAndQueuesDeviceToken() {
        MRGService.instance()._context = null; // a push to a cold process: no MRGService.onStart
        // The registration_id extra becomes the stored registration id.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-token-39"));
        assertEquals("gcm-token-39", GCMRegistrar.getRegistrationId(app));

        StandInServer.start();
        StandInServer.put("mrgs.service.example", "/mrgs/api.php", "ok");
        // Sending the transfer queue posts the queued token. The loop keeps the last request whose
        // body contains it.
        MRGSTransferManager.send();
        StandInServer.Request sent = null;
        for (StandInServer.Request r : StandInServer.requests("mrgs.service.example"))
            if (r.bodyText().contains("deviceToken=gcm-token-39"))
                sent = r;
        // The token is posted with action deviceToken and app id 25 in the query.
        assertTrue(sent.query.contains("action=deviceToken") && sent.query.contains("appId=25"));
        assertTrue(sent.bodyText().contains("testDevice=false"));

        // An "unregistered" extra clears the stored id to an empty string.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));
    }

    @Test
    public void messageBecomesNotificationOpeningGCMActivityAfterTheDelegate() {
        MRGService.instance()._context = null; // a push to a cold process: no MRGService.onStart
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> heard = new ArrayList<>();
        MRGSPushNotificationHandler._delegate = (id, title, message, flag) ->
                heard.add(id + " " + title + " " + message + " " + shadowOf(nm).size());
        try {
            deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("aps", "{\"alert\":\"Base attacked\",\"sound\":\"horn\"}").putExtra("ref", "7"));
            // "7" is the ref extra, the title comes from the app, and the message is the alert.
            // The count of 0 shows the delegate ran before the notification was posted.
            assertEquals("[7 Epic Forces Base attacked 0]", heard.toString());
            Notification n = shadowOf(nm).getNotification(7);
            // A named sound becomes a raw resource URI in the app package, and then only vibration
            // is left in defaults.
            assertEquals(Uri.parse("android.resource://com.sellarix.epicforces/raw/horn"), n.sound);
            assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MRGSGCMActivity.class.getName(), open.getComponent().getClassName());
            MRGSGCMActivity shown = Robolectric.buildActivity(MRGSGCMActivity.class, open).setup().get();
            // The activity opened from the notification shows the same title and alert.
            assertEquals("Epic Forces", shown.mTitle.getText().toString());
            assertEquals("Base attacked", shown.mMessage.getText().toString());

            deliver(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("aps", "{\"alert\":\"Ready\",\"sound\":\"default\"}").putExtra("ref", "8"));
            // A "default" sound and a missing sound are handled alike: no sound URI is set, and
            // the default sound is added to the vibrate default.
            deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", "{}").putExtra("ref", "9"));
            for (int id : new int[] {8, 9}) {
                n = shadowOf(nm).getNotification(id);
                assertNull(n.sound);
                assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, n.defaults);
            }
        } finally {
            // The delegate is static, so it is reset even when an assertion fails.
            MRGSPushNotificationHandler._delegate = null;
        }
    }
}
