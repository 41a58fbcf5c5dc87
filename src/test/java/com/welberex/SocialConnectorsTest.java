/*
 * Launches the game activity under Robolectric with the engine shadowed. It drives the
 * Odnoklassniki, Facebook and Google Play games connectors through one JNICallback that collects
 * every result Bundle. After idling the main looper so that posted callbacks have run, each step
 * checks the boolean PARAM_0 of the latest Bundle.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.sellarix.epicforces.EpicForcesActivity;
import com.welberex.socialconnect.GoogleServicesSC;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Facebook, Odnoklassniki and Google Play games connectors as the game joins them: shipped settings, activity results forwarded. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {ShadowEngine.class, GameRun.ShadowFeatures.class})
public class SocialConnectorsTest {
    private final List<Bundle> results = new ArrayList<Bundle>();
    // The overridden InvokeMe keeps each Bundle instead of passing it on, so every connector's
    // answer lands in results in arrival order.
    private final JNICallback engine = new JNICallback(0) {
        @Override
        public void InvokeMe(Bundle bundle) {
            results.add(bundle);
        }
    };

    @Before
    public void setUp() throws Exception {
        GameRun.reset();
        // Each test starts with no active Facebook session, so an earlier login cannot make the
        // connector look authorised.
        Session.setActiveSession(null);
    }

    private boolean lastResult() {
        // This reads the newest Bundle and throws if nothing has been reported yet.
        return results.get(results.size() - 1).getBoolean("PARAM_0");
    }

    @Test
    public void connectorsTakeTheShippedIdsAndTheActivityResults() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        a.GetOdnoklassnikiSC().Login(true, engine); // the application ids come from the resources
        idleMainLooper();
        assertTrue(lastResult() && a.GetOdnoklassnikiSC().IsAuthorised());

        a.GetFacebookSC().Login(true, engine, false);
        // A cancelled result forwarded under the connector's request code must make login report
        // false and leave Facebook unauthorised.
        a.onActivityResult(1467425727, Activity.RESULT_CANCELED, null);
        idleMainLooper();
        assertFalse(lastResult() || a.GetFacebookSC().IsAuthorised());

        GoogleServicesSC games = a.GetGoogleServicesSC();
        games.SetLoginCallback(engine);
        games.Login();
        idleMainLooper();
        assertTrue(lastResult());
        games.ShowLeaderbords();
        // The leaderboard id placed in the started intent must be the one from the app's string
        // resources.
        assertEquals(a.getString(R.string.GooglePlayServicesLeaderdbordID), shadowOf(a).getNextStartedActivityForResult().intent
                .getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        games.SendGift("p1", 3, 1, "For you", engine);
        // Results are cleared just before the result is forwarded. The assertion can then pass
        // only on a Bundle produced by onActivityResult, and lastResult throws if none arrives.
        results.clear();
        a.onActivityResult(2, Activity.RESULT_OK, null);
        assertTrue(lastResult());
    }
}
