/*
 * Exercises FacebookSC, the Facebook login and Graph layer, against SDK classes whose answers come
 * from the static Request.graph map, keyed by Graph path. setUp resets the active Session, seeds
 * the me and me/friends paths, and builds a started FacebookSC on a Robolectric activity. Results
 * reach Received callbacks only after idleMainLooper runs the queued work, so every callback
 * assertion follows a looper idle. The tests share one login Received, and several assertions
 * count its collected bundles to tell how many results a sequence produced.
 */
package com.welberex.socialconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookSCTest {
    private Activity activity;
    private FacebookSC facebook;
    private final Received login = new Received();

    @Before
    public void setUp() throws Exception {
        // Clearing the static active session and the shared graph map stops one test's login or
        // posted objects from leaking into the next test.
        Session.setActiveSession(null);
        Request.graph.clear();
        Request.graph.put("me", new JSONObject().put("id", "7").put("name", "Me").put("likes", new JSONArray().put("9"))
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", "http://pic.example/7.jpg"))));
        Request.graph.put("me/friends", new JSONObject().put("data", new JSONArray()
                .put(new JSONObject().put("id", "8").put("name", "Ann")).put(new JSONObject().put("id", "9").put("name", "Bob"))));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        facebook = started(null);
    }

    /**
     * Follows the activity lifecycle order, onCreate then onStart; a saved Bundle from
     * onSaveInstanceState lets the new instance restore the earlier session.
     */
    private FacebookSC started(Bundle saved) {
        FacebookSC sc = new FacebookSC(activity);
        sc.onCreate(saved);
        sc.onStart();
        return sc;
    }

    /**
     * The looper must be idled before the assertion because the login result is posted, not
     * delivered inline.
     */
    private void logIn(boolean publish) {
        facebook.Login(true, login, publish);
        idleMainLooper();
        assertTrue(login.ok());
    }

    @Test
    public void loginFriendsAndLogout() {
        logIn(false);
        // A login without publish asks only for basic_info.
        assertEquals("[basic_info]", Session.getActiveSession().getPermissions().toString());
        Received friends = new Received();
        facebook.RequestFriendsList(friends);
        idleMainLooper();
        assertTrue(friends.ok());
        // Friends arrive as PARAM_0, PARAM_1 and so on, in the order of the graph's data array:
        // Ann first, Bob second.
        assertEquals("Bob", friends.payload().getBundle("PARAM_1").getString("name"));
        assertEquals("8", friends.payload().getBundle("PARAM_0").getString("id"));

        facebook.Logout();
        idleMainLooper();
        assertFalse(facebook.IsAuthorised());
        // After logout the friends request reports failure with an empty payload.
        facebook.RequestFriendsList(friends);
        idleMainLooper();
        assertFalse(friends.ok());
        assertTrue(friends.payload().isEmpty());
        // a closed session logs in again through a new active session
        facebook.Login(true, login, false);
        idleMainLooper();
        assertTrue(login.ok() && facebook.IsAuthorised());
    }

    @Test
    public void failedLoginReplacesTheSessionAndACachedTokenLogsInSilently() {
        Session first = Session.getActiveSession();
        facebook.Login(true, login, true);
        facebook.Login(true, login, true);
        assertFalse(login.ok()); // a second open while the first waits throws at once
        // Cancelling the pending login fails it and leaves a new active session in the CREATED
        // state, ready for another attempt.
        facebook.onActivityResult(1467425727, Activity.RESULT_CANCELED, null);
        idleMainLooper();
        assertFalse(login.ok());
        assertNotSame(first, Session.getActiveSession());
        assertEquals(SessionState.CREATED, Session.getActiveSession().getState());

        facebook.Login(false, login, false);
        idleMainLooper();
        assertEquals(2, login.bundles.size());
        // After an interactive publish login, a new FacebookSC with no active session logs in
        // silently from the cached token and keeps publish_actions; this adds the third and fourth
        // login results.
        logIn(true);
        Session.setActiveSession(null);
        facebook = started(null);
        facebook.Login(false, login, false);
        idleMainLooper();
        assertEquals(4, login.bundles.size());
        assertTrue(login.ok() && Session.getActiveSession().getPermissions().contains("publish_actions"));
    }

    @Test
    public void savedStateAndPermissionRequests() {
        logIn(false);
        Bundle saved = new Bundle();
        // The session saved here is restored by started(saved) even though the static active
        // session is cleared in between, so IsAuthorised holds afterwards.
        facebook.onSaveInstanceState(saved);
        Session.setActiveSession(null);
        facebook = started(saved);
        assertTrue(facebook.IsAuthorised());

        // Requesting a read permission that is already granted leaves the login callback count at
        // one.
        facebook.RequestReadPermissions(new String[] {"basic_info"});
        idleMainLooper();
        assertEquals(1, login.bundles.size());
        // Publish permissions are added to the same active session.
        facebook.RequestPublishPermissions(new String[] {"publish_actions"});
        idleMainLooper();
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
    }

    @Test
    public void graphRequests() throws Exception {
        logIn(false);
        Bundle fields = new Bundle();
        fields.putString("fields", "name,likes");
        Received graph = new Received(), likes = new Received(), picture = new Received();
        // All requests are queued before a single idle, so each Received collects its results in
        // call order: the first bundle for a path that exists, the last for a path that does not.
        facebook.RequestOpenGraph("me", fields, graph);
        facebook.RequestOpenGraph("me/nothing", new Bundle(), graph);
        Request.graph.put("me/likes/5", new JSONObject().put("data", new JSONArray()));
        Request.graph.put("me/likes/6", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", "6"))));
        facebook.RequestUserLikesGroup("me/likes/5", likes);
        facebook.RequestUserLikesGroup("me/likes/6", likes);
        facebook.RequestUserLikesGroup("me/nothing", likes);
        facebook.RequestUserPic("me", new Bundle(), picture);
        facebook.RequestUserPic("me/friends", new Bundle(), picture);
        idleMainLooper();

        // Only the requested fields appear: likes is kept as its JSON text, and picture, which is
        // not listed in fields, is left out.
        Bundle me = graph.bundles.get(0).getBundle("PARAM_1");
        assertEquals("[\"9\"]", me.getString("likes"));
        assertFalse(me.containsKey("picture"));
        assertFalse(graph.ok());
        // An empty likes list succeeds but reports false in PARAM_1, a non-empty list reports
        // true, and a missing path fails.
        assertTrue(likes.bundles.get(0).getBoolean("PARAM_0") && !likes.bundles.get(0).getBoolean("PARAM_1"));
        assertTrue(likes.bundles.get(1).getBoolean("PARAM_1"));
        assertFalse(likes.ok());
        // The URL is taken from picture.data.url; a path with no picture still succeeds, with an
        // empty payload.
        assertEquals("http://pic.example/7.jpg", picture.bundles.get(0).getBundle("PARAM_1").getString("url"));
        assertTrue(picture.ok() && picture.payload().isEmpty());
    }

    @Test
    public void dialogsAndStories() throws Exception {
        Received dialog = new Received();
        Bundle params = new Bundle();
        params.putString("message", "Join me");
        facebook.RequestDialogAction("apprequests", params, dialog);
        idleMainLooper();
        assertFalse(dialog.ok()); // not logged in: the dialog fails
        logIn(false);
        facebook.RequestDialogAction("apprequests", params, dialog);
        idleMainLooper();
        // The dialog posts under me/apprequests in the graph map, and the callback payload carries
        // the id the graph assigned to that post.
        JSONObject sent = Request.graph.get("me/apprequests").getJSONArray("data").getJSONObject(0);
        assertEquals(sent.getString("id"), dialog.payload().getString("id"));
        assertEquals("Join me", sent.getString("message"));

        // Publishing takes two posts. The first posts an object under me/objects/ plus objectType,
        // with the object fields as a JSON string. The second posts the action to actionType and
        // puts the object's id under the objectName key.
        Bundle story = new Bundle();
        for (String key : new String[] {"objectTitle", "objectLink", "objectDescription", "objectPicture"}) {
            story.putString(key, key + " value");
        }
        story.putString("objectType", "epicforces:medal");
        story.putString("objectName", "medal");
        story.putString("actionType", "me/epicforces:earn");
        facebook.PublishOpenGraphStory(story);
        idleMainLooper();
        JSONObject object = Request.graph.get("me/objects/epicforces:medal").getJSONArray("data").getJSONObject(0);
        assertEquals("objectTitle value", new JSONObject(object.getString("object")).getString("title"));
        JSONObject action = Request.graph.get("me/epicforces:earn").getJSONArray("data").getJSONObject(0);
        assertEquals(object.getString("id"), action.getString("medal"));
    }
}
