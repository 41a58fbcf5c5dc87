package com.welberex.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welberex.biglib.R;
import com.welberex.biglib.facades.FrameworkFacade;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriberActivityTest {
    private static final String HOST = "services.epicforces.example";
    private static final String PATH = "/newsletter/subscribe";

    @Before
    public void startServer() {
        StandInServer.start();
    }

    private static List<StandInServer.Request> posts() {
        List<StandInServer.Request> out = StandInServer.requests(HOST);
        // The host's log also holds requests to other paths, and these are dropped here.
        out.removeIf(r -> !r.path.equals(PATH));
        return out;
    }

    private static SubscriberActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test looks them up.
        return Robolectric.buildActivity(SubscriberActivity.class, intent).setup().get();
    }

    private static void subscribe(Activity a, String name, String email) {
        ((EditText) a.findViewById(R.id.welberex_subscriber_NameEditText)).setText(name);
        ((EditText) a.findViewById(R.id.welberex_subscriber_EmailEditText)).setText(email);
        a.findViewById(R.id.welberex_subscriber_SubscribeButton).performClick();
    }

    /**
     * Up to 1200 rounds of 25 ms, about 30 seconds. Idling the main looper each round runs the
     * callbacks the background request posted to the UI thread, which the checks depend on.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String latestMessage() {
        // Reads the message of the newest AlertDialog, so it reflects whichever dialog the
        // activity showed last.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void signUpReachesServiceAndShowsThanks() throws Exception {
        StandInServer.put(HOST, PATH, "OK");
        int before = posts().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriberActivity.class);
        // The app name passed under the "Application Name" extra appears in the info text and in
        // the posted body.
        intent.putExtra("Application Name", "Epic Forces HD");
        SubscriberActivity a = open(intent);
        assertTrue(((TextView) a.findViewById(R.id.welberex_subscriber_InfoTextView)).getText().toString().contains("Epic Forces HD"));

        subscribe(a, "Ann", " ann@example.com ");
        // Right after the click a waiting dialog is showing; the test keeps it to check that it is
        // dismissed once the reply arrives.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        View thanks = a.findViewById(R.id.welberex_subscriber_ThankLayout);
        waitFor(() -> thanks.getVisibility() == View.VISIBLE);

        assertFalse(wait.isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.welberex_subscriber_SubscribeLayout).getVisibility());
        List<StandInServer.Request> sent = posts();
        assertEquals(before + 1, sent.size());
        StandInServer.Request r = sent.get(sent.size() - 1);
        assertEquals("POST", r.method);
        // The body is form-encoded in the order name, email, application. The email's spaces are
        // trimmed, its at sign becomes %40, and the spaces in the app name become "+".
        assertEquals("name=Ann&email=ann%40example.com&application=Epic+Forces+HD", r.bodyText());

        a.findViewById(R.id.welberex_subscriber_ThankButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void invalidEmailIsRefusedBeforeSending() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // FrameworkFacade.showNewsLetter starts SubscriberActivity from a game activity; that
        // intent gives the info text a default name containing "Epic Forces".
        FrameworkFacade.showNewsLetter(game);
        SubscriberActivity a = open(shadowOf(game).getNextStartedActivity());
        assertTrue(((TextView) a.findViewById(R.id.welberex_subscriber_InfoTextView)).getText().toString().contains("Epic Forces"));
        int before = posts().size();

        subscribe(a, "Ann", "ann.example.com");
        // The validation dialog is only shown after the main looper has run its pending work.
        ShadowLooper.idleMainLooper();

        assertEquals(a.getString(R.string.welberex_subscriber_invalid_email_text), latestMessage());
        // An unchanged count proves the email was rejected locally, before any request was made.
        assertEquals(before, posts().size());
        a.findViewById(R.id.welberex_subscriber_BackButton).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void failingServerShowsError() throws Exception {
        StandInServer.remove(HOST, PATH);
        int before = posts().size();
        SubscriberActivity a = open(new Intent(RuntimeEnvironment.getApplication(), SubscriberActivity.class));

        subscribe(a, "Bob", "bob@example.com");
        Dialog wait = ShadowDialog.getLatestDialog();
        // Here the thanks view never appears, so the wait ends when the waiting dialog is
        // dismissed.
        waitFor(() -> !wait.isShowing());

        assertEquals(before + 1, posts().size());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(a.getString(R.string.welberex_subscriber_request_failed), latestMessage());
        // After a failure the sign-up form stays visible and the thanks view stays hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.welberex_subscriber_SubscribeLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.welberex_subscriber_ThankLayout).getVisibility());
    }
}
