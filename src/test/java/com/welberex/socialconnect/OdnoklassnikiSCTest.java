/*
 * Exercises OdnoklassnikiSC, the Odnoklassniki login and REST layer, against the SDK object it
 * creates. The tests set up and inspect that object's users, friends, current uid, call log and
 * unreachable methods. setUp makes AsyncTasks run inline, so background requests are finished
 * before the main looper is idled and the callbacks fire. Three users are seeded: user 1 is the
 * current user, and users 2 and 3 are friends.
 */
package com.welberex.socialconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.ok.android.sdk.Odnoklassniki;

@RunWith(RobolectricTestRunner.class)
public class OdnoklassnikiSCTest {
    private Activity activity;
    private OdnoklassnikiSC ok;
    private Odnoklassniki service;
    private final Received login = new Received();

    @Before
    public void setUp() throws Exception {
        // Running AsyncTask work inline on the calling thread takes timing out of the tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ok = created("512", "secret", "CBA");
        user("1", "Me", "").put("gender", "male").put("pic128x128", "http://pic.example/1.jpg");
        user("2", "Ann", "ANDROID,IOS");
        user("3", "Bob", "IOS");
        service.currentUid = "1";
        service.friends.add("2");
        service.friends.add("3");
    }

    private OdnoklassnikiSC created(String id, String secret, String key) {
        OdnoklassnikiSC sc = new OdnoklassnikiSC(activity);
        // Takes an app id, a secret and a key; a later test passes empty strings for all three to
        // make login fail.
        sc.onCreate(id, secret, key);
        service = sc.mOdnoklassniki;
        return sc;
    }

    private JSONObject user(String uid, String name, String devices) throws Exception {
        JSONObject user = new JSONObject().put("name", name).put("devices", devices);
        service.users.put(uid, user);
        return user;
    }

    private Received logIn() {
        ok.Login(true, login);
        idleMainLooper();
        return login;
    }

    @Test
    public void loginInfoFriendsInviteAndLogout() {
        assertTrue(logIn().ok() && ok.IsAuthorised());
        Received info = new Received(), friends = new Received(), invite = new Received(), pic = new Received();
        // Fields missing from the user record come back as empty strings, as birthday shows.
        ok.RequestUserInfo("users.getCurrentUser", "name,gender,birthday,location", info);
        ok.RequestFriendsList(friends);
        // Both friend lists report to the same Received. The full list comes first, with each
        // friend's info nested one bundle deeper. The invite list comes second and keeps only user
        // 2, whose devices include ANDROID.
        ok.RequestFriendsListForInvite(friends);
        // Inviting user 2 and an unknown user 4 still succeeds, and the text reaches the service's
        // recorded invitations.
        ok.InviteFriends("2,4", "Come", invite);
        ok.RequestUserPic("users.getInfo", "1,2", "pic128x128", pic);
        idleMainLooper();

        assertEquals("male", info.payload().getString("gender"));
        assertEquals("", info.payload().getString("birthday"));
        assertEquals("Bob", friends.bundles.get(0).getBundle("PARAM_1").getBundle("PARAM_1").getString("name"));
        assertEquals(1, friends.payload().size());
        assertEquals("2", friends.payload().getBundle("PARAM_0").getString("id"));
        assertTrue(invite.ok());
        assertEquals("Come", service.invitations.get(0).get("text"));
        assertEquals("http://pic.example/1.jpg", pic.payload().getString("url"));

        ok.Logout();
        assertFalse(ok.IsAuthorised());
    }

    @Test
    public void loginErrorCancelAndStop() {
        // A login without interaction, made before any session exists, reports nothing.
        ok.Login(false, login);
        idleMainLooper();
        assertTrue(login.bundles.isEmpty());
        ok.Login(true, login);
        // Cancelling the login dialog fails the login.
        ShadowDialog.getLatestDialog().cancel();
        idleMainLooper();
        assertFalse(login.ok() || ok.IsAuthorised());

        // After onStop a login adds no result, so the count stays at the one failure until
        // onStart.
        ok.onStop();
        ok.Login(true, login);
        idleMainLooper();
        assertEquals(1, login.bundles.size());
        ok.onStart();
        assertTrue(logIn().ok());

        // Empty credentials make the login fail, bringing the count to three: the cancel, the
        // success, and this failure.
        ok = created("", "", "");
        assertFalse(logIn().ok());
        assertEquals(3, login.bundles.size());
    }

    @Test
    public void failuresAndTokenRefresh() {
        Received info = new Received(), friends = new Received(), invite = new Received(), pic = new Received();
        // Before login, onStart refreshes nothing, and a request then fails without calling
        // refreshToken.
        ok.onStart();
        ok.RequestUserInfo("users.getCurrentUser", "name", info);
        idleMainLooper();
        assertFalse(info.ok() || service.calls.contains("refreshToken"));

        logIn();
        // Once logged in, onStart refreshes the token.
        ok.onStart();
        assertEquals("refreshToken", service.calls.get(service.calls.size() - 1));
        // Switching the session to unknown user 5 and dropping friend 2 makes every request fail,
        // and the failing info request adds one more token refresh.
        service.currentUid = "5";
        service.friends.remove("2");
        ok.RequestUserInfo("users.getCurrentUser", "name", info);
        ok.RequestFriendsListForInvite(friends);
        ok.InviteFriends("4", "Come", invite);
        ok.RequestUserPic("users.getInfo", "5", "pic128x128", pic);
        idleMainLooper();
        assertFalse(info.ok());
        assertTrue(info.payload().isEmpty());
        assertEquals(2, Collections.frequency(service.calls, "refreshToken")); // onStart's, then the error's
        assertFalse(friends.ok());
        assertFalse(invite.ok());
        assertFalse(pic.ok());

        // With users.getInfo unreachable, the full friend list still reports, but as a failure.
        service.unreachable.add("users.getInfo");
        ok.RequestFriendsList(friends);
        idleMainLooper();
        assertEquals(2, friends.bundles.size());
        assertFalse(friends.ok());
    }
}
