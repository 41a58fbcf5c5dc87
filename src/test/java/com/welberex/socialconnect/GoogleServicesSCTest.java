/*
 * Exercises GoogleServicesSC, the Google Play Games layer, through the GoogleApiClient it creates.
 * The tests set fields on that client (player and Plus ids, the next connection failure) and read
 * others (unlocked achievements, steps, scores, events, the gift inbox, quest claims). Results
 * reach Received callbacks, mostly after idleMainLooper. Sign-in state persists as the
 * GoogleServicesAutoSignIn flag in shared preferences, which decides whether onStart connects by
 * itself. Launched activities and resolution attempts are read from ShadowActivity, and their
 * answers are fed back through onActivityResult using the request codes below.
 */
package com.welberex.socialconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.request.GameRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesSCTest {
    /**
     * The request codes the tests expect GoogleServicesSC to use when it starts the gift, quest,
     * achievement and resolution flows; onActivityResult is driven with these same values.
     */
    private static final int SEND_GIFT = 2, QUESTS = 990128, ACHIEVEMENTS = 8564590, RESOLVE = 4302694;
    private Activity activity;
    private GoogleServicesSC games;
    private GoogleApiClient client;
    private final Received login = new Received();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        games = created();
    }

    private GoogleServicesSC created() {
        // Every call builds a fresh instance with leaderboard id board, stores its client in the
        // client field, and sets the ids the client reports once connected.
        GoogleServicesSC sc = new GoogleServicesSC(activity, "board");
        sc.onCreate(null);
        sc.SetLoginCallback(login);
        client = sc.mGoogleApiClient;
        client.playerId = "p1";
        client.plusId = "g1";
        return sc;
    }

    private void logIn() {
        games.Login();
        idleMainLooper();
        assertTrue(login.ok());
    }

    private boolean autoSignIn() {
        // Login sets this persisted flag and Logout clears it, while a reconnect-required result
        // leaves it set.
        return activity.getSharedPreferences("GoogleServicesFile", Context.MODE_PRIVATE).getBoolean("GoogleServicesAutoSignIn", false);
    }

    @Test
    public void signInAchievementsScoresEventsAndSignOut() {
        games.onStart();
        idleMainLooper();
        assertFalse(games.IsAuthorized());
        logIn();
        assertEquals("g1", games.GetPlusId());
        assertTrue(autoSignIn());
        games.UnlockAchievement("a1");
        games.IncrementAchievement("a2", 2);
        // Setting zero steps records nothing, while four steps are recorded as given.
        games.SetAchievementSteps("a3", 0);
        games.SetAchievementSteps("a4", 4);
        // The score is filed under the leaderboard id given at construction.
        games.SubmitLeaderbordScore(120);
        games.SendEvent("e1", 2);
        // The leaderboard activity is started for that same id, which the assertion reads back
        // from the started intent.
        games.ShowLeaderbords();
        assertTrue(client.unlocked.contains("a1"));
        assertEquals(2, (int) client.steps.get("a2"));
        assertFalse(client.steps.containsKey("a3"));
        assertEquals(4, (int) client.steps.get("a4"));
        assertEquals(120L, (long) client.scores.get("board"));
        assertEquals(2, (int) client.events.get("e1"));
        assertEquals("board", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        // Logout also delivers a failed login result, clears the auto sign-in flag and empties the
        // Plus id.
        games.Logout();
        assertFalse(login.ok() || games.IsAuthorized() || autoSignIn());
        assertEquals("", games.GetPlusId());
    }

    @Test
    public void autoSignInAtStartAndLateLoginCallback() {
        logIn();
        // After a successful login, a fresh instance connects in onStart because the saved flag is
        // set, and a login callback set afterwards still receives the connected result.
        games = created();
        games.onStart();
        idleMainLooper();
        Received late = new Received();
        games.SetLoginCallback(late);
        assertTrue(games.IsAuthorized() && late.ok());

        // a connection that needs a reconnect is dropped without signing out
        games.onActivityResult(ACHIEVEMENTS, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(games.IsAuthorized() || late.ok());
        assertTrue(autoSignIn());
    }

    @Test
    public void giftsSentReceivedAndAccepted() throws Exception {
        Received sent = new Received(), pending = new Received(), accepted = new Received(), notified = new Received();
        // Before sign-in, the pending-gifts request fails at once.
        games.GetPendingGifts(pending);
        assertFalse(pending.ok());
        logIn();
        games.SendGift("p1", 7, 3, "For you", sent);
        // While the first gift activity is still open, a second SendGift starts nothing, as the
        // null next activity shows.
        games.SendGift("p1", 8, 1, "Again", sent);
        ShadowActivity.IntentForResult send = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SEND_GIFT, send.requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        games.onActivityResult(SEND_GIFT, Activity.RESULT_OK, null);
        assertTrue(sent.ok());

        // The payload written into the send intent is reused as the data of incoming gifts.
        byte[] gift = send.intent.getByteArrayExtra("com.google.android.gms.games.PAYLOAD");
        // Of four incoming gifts, r2 carries unparsable data and r3 a different third value, so
        // only r1 and r4 count as pending.
        client.receive(new GameRequest("r1", GameRequest.TYPE_GIFT, 0, gift));
        client.receive(new GameRequest("r2", GameRequest.TYPE_GIFT, 0, "{".getBytes()));
        client.receive(new GameRequest("r3", GameRequest.TYPE_GIFT, 1, gift));
        client.receive(new GameRequest("r4", GameRequest.TYPE_GIFT, 0, gift));
        idleMainLooper();
        // A received-gift callback set after the gifts arrived gets a single notice for the batch.
        games.SetReceivedGiftCallback(notified);
        assertEquals(1, notified.bundles.size());
        games.GetPendingGifts(pending);
        idleMainLooper();
        Bundle gifts = pending.payload();
        assertEquals(2, gifts.size());
        assertEquals("r1", gifts.getBundle("0").getString("request_id"));
        // gift_count comes from the payload sent with count 3.
        assertEquals(3, gifts.getBundle("0").getInt("gift_count"));
        assertEquals("r4", gifts.getBundle("1").getString("request_id"));
        assertEquals(3, client.inbox.size()); // the corrupt gift is dismissed

        Bundle accept = new Bundle();
        accept.putString("0", "r1");
        accept.putString("1", "r4");
        // The first acceptance of r1 and r4 succeeds and the repeat fails.
        games.AcceptGifts(accept, accepted);
        games.AcceptGifts(accept, accepted);
        games.AcceptGifts(new Bundle(), accepted);
        idleMainLooper();
        assertTrue(accepted.bundles.get(0).getBoolean("PARAM_0")); // the empty bundle, at once
        assertTrue(accepted.bundles.get(1).getBoolean("PARAM_0") && !accepted.ok());
        // A gift that arrives once the callback is set produces a second notice.
        client.receive(new GameRequest("r5", GameRequest.TYPE_GIFT, 0, gift));
        idleMainLooper();
        assertEquals(2, notified.bundles.size());

        games.GetPendingGifts(pending);
        games.Logout();
        idleMainLooper();
        assertFalse(pending.ok()); // the load ended with the connection
    }

    @Test
    public void quests() {
        Received quests = new Received();
        games.SetQuestCompletedCallback(quests);
        logIn();
        // Only the second quest returned from the quest activity triggers the completed callback,
        // carrying the milestone id in PARAM_1 and the player id in PARAM_2.
        games.ShowQuests();
        assertEquals(QUESTS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        games.onActivityResult(QUESTS, Activity.RESULT_OK, new Intent().putExtra("quest", new Quest("q1", "m1", 2)));
        assertTrue(quests.bundles.isEmpty());
        games.onActivityResult(QUESTS, Activity.RESULT_OK, new Intent().putExtra("quest", new Quest("q1", "m1", 4)));
        assertEquals("m1", quests.last().getString("PARAM_1"));
        assertEquals("p1", quests.last().getString("PARAM_2"));
        games.ClaimQuestReward("q1", "m1");
        assertEquals("m1", client.claims.get("q1"));
        // Quests completed through the client also reach the callback, with the quest id in
        // PARAM_0 and the quest's numeric value, here 3, in PARAM_3.
        client.complete(new Quest("q2", "m2", 3));
        idleMainLooper();
        assertEquals("q2", quests.last().getString("PARAM_0"));
        assertEquals(3, quests.last().getInt("PARAM_3"));
    }

    @Test
    public void connectionFailures() {
        // Recent Android versions require an explicit mutability flag when a PendingIntent is
        // created.
        PendingIntent signIn = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // The next connect fails with a resolvable sign-in error, so Login starts the intent
        // sender under RESOLVE instead of reporting a result.
        client.failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
        logInFails();
        assertTrue(login.bundles.isEmpty());
        assertEquals(RESOLVE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A successful resolution result reconnects, and the login then succeeds.
        games.onActivityResult(RESOLVE, Activity.RESULT_OK, null);
        idleMainLooper();
        assertTrue(login.ok());

        games.Logout();
        client.failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
        logInFails();
        // Cancelling the resolution reports a failed login; with auto sign-in off, onStart does
        // not connect, and the network error then fails the next login outright.
        games.onActivityResult(RESOLVE, Activity.RESULT_CANCELED, null);
        client.failure = new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
        games.onStart(); // auto sign-in is off
        games.Login();
        idleMainLooper();
        assertEquals(4, login.bundles.size()); // signed in, signed out, the cancel, this failure
        assertFalse(login.ok());

        client.failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
        logInFails();
        // RESULT_RECONNECT_REQUIRED from the resolution also leads to a reconnect that succeeds.
        games.onActivityResult(RESOLVE, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        idleMainLooper();
        assertTrue(login.ok());
        // Making the intent sender throw means the resolution cannot start, so the code has to
        // take a different path.
        shadowOf(activity).setThrowIntentSenderException(true);
        games.Logout();
        client.failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
        games.Login();
        idleMainLooper();
        assertTrue(login.ok()); // the resolution could not start: connecting again succeeds
        // Kept so the later assertion can tell a newly started resolution request from this one.
        ShadowActivity.IntentSenderRequest shown = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).setThrowIntentSenderException(false);
        games.Logout();
        client.failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn);
        logInFails();
        assertNotSame(shown, shadowOf(activity).getLastIntentSenderRequest()); // resolved again
    }

    /**
     * Logs in and idles, then asserts only that the client is not authorized; callers check the
     * callback themselves.
     */
    private void logInFails() {
        games.Login();
        idleMainLooper();
        assertFalse(games.IsAuthorized());
    }
}
