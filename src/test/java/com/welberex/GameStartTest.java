/*
 * Checks what launching the game sets up. Orientation follows the accelerometer rotation setting.
 * The social, push and ad connectors are created only when their features are supported. The pack
 * manager and the main layout are set up too. The first-run test launches twice and expects one
 * first-run request to the ad host and one texture type event. It also expects the FirstRun
 * preference to be cleared after the first launch.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.sellarix.epicforces.EpicForcesActivity;
import com.sellarix.epicforces.EpicForcesApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/** The launch of the game and its first run. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {ShadowEngine.class, GameRun.ShadowFeatures.class})
public class GameStartTest {
    @Before
    public void setUp() throws Exception {
        GameRun.reset();
    }

    @Test
    public void launchShowsTheLayoutAndCreatesEnabledConnectors() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Rotation on, with the shipped features, asks for sensor landscape.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        EpicForcesActivity a = GameRun.launch().get();

        assertTrue(app instanceof EpicForcesApplication);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertNotNull(a.GetFacebookSC());
        assertNotNull(a.GetOdnoklassnikiSC());
        assertNotNull(a.GetGoogleServicesSC());
        assertNotNull(GameRun.get(a, "mPushwooshHandler"));
        assertNotNull(GameRun.get(a, "m_chartboost"));
        assertNotNull(a.GetMoneyBank());
        assertNotNull(AppData.GetPackFilesManager());
        assertTrue(GameRun.shown(a, R.id.GameLayout));
        assertTrue(a.findViewById(R.id.GameView) instanceof GameView);
        assertEquals(View.GONE, a.findViewById(R.id.EditText).getVisibility());
    }

    @Test
    public void disabledFeaturesCreateNoConnector() throws Exception {
        // Autorotate is supported but rotation is off, so the orientation is fixed landscape. No
        // other feature is listed, so no connector is created.
        GameRun.ShadowFeatures.features = new String[] {"SUPPORT_AUTOROTATE"};
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        EpicForcesActivity a = GameRun.launch().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertNull(a.GetFacebookSC());
        assertNull(a.GetOdnoklassnikiSC());
        assertNull(a.GetGoogleServicesSC());
        assertNull(GameRun.get(a, "mPushwooshHandler"));
        assertNull(GameRun.get(a, "m_chartboost"));
    }

    @Test
    public void firstStartIsReportedOnce() throws Exception {
        StandInServer.start();
        // Counts the ad host's earlier requests so only this test's requests are compared.
        int leadbolt = StandInServer.requests("ad.leadbolt.example").size();
        FlurryAgent.events.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The pack manager gets the PVRTC extensions before launch, so the texture type is known;
        // the event check expects pvr.
        AppData.Init(app);
        AppData.GetPackFilesManager().SetUpGLExtensionsString(GameRun.PVRTC);

        GameRun.launch().pause().stop().destroy();
        assertFalse(app.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getBoolean("FirstRun", true));
        // The report arrives after launch returns, so the test waits at most 30 s for the request
        // count to rise.
        for (int i = 0; i < 600 && StandInServer.requests("ad.leadbolt.example").size() == leadbolt; i++)
            Thread.sleep(50);
        // Drops the singleton the first activity left, so the second launch creates its own.
        GameRun.set(NativeCallsReciever.class, "sm_instance", null);
        GameRun.launch();

        // Exactly one more request after two launches: the second launch reports nothing.
        assertEquals(leadbolt + 1, StandInServer.requests("ad.leadbolt.example").size());
        assertTrue(StandInServer.requests("ad.leadbolt.example").get(leadbolt).query.contains("app=com.sellarix.epicforces"));
        int usedTextures = 0;
        for (FlurryAgent.LoggedEvent e : FlurryAgent.events)
            if (e.id.equals("UsedTextures") && "pvr".equals(e.params.get("TexturesType")))
                usedTextures++;
        assertEquals(1, usedTextures);
    }
}
