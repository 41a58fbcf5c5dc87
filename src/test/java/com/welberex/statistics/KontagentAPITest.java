/*
 * Checks that KontagentAPI starts a Kontagent session with the API key and mode from the
 * properties file, or from resources when the file lacks them, and turns "iap" events into revenue
 * in cents. Kontagent's state is static, so setUp first ends any session and empties the recorded
 * revenues. It then forces the feature flags with reflection, so both Kontagent and the properties
 * file count as enabled. Each test therefore starts from the same state whatever ran before it.
 */
package com.welberex.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kontagent.Kontagent;
import com.sellarix.epicforces.EpicForcesActivity;
import com.welberex.SupportedFeaturesHelper;
import com.welberex.properties.WelberexProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KontagentAPITest {
    EpicForcesActivity activity;

    @Before
    public void setUp() throws Exception {
        // Ending the session and clearing revenues resets static state that an earlier test may
        // have left behind.
        KontagentAPI.EndSession();
        Kontagent.revenues.clear();
        activity = Robolectric.buildActivity(EpicForcesActivity.class).get();
        // The private static feature list is overwritten through reflection; without
        // "enable_welberex_properties" the properties file would not be consulted.
        Field f = SupportedFeaturesHelper.class.getDeclaredField("mSupportedFeatures");
        f.setAccessible(true);
        f.set(null, new String[] {"enable_kontagent", "enable_welberex_properties"});
    }

    @Test
    public void keyAndModeFromPropertiesElseFromResources() throws Exception {
        WelberexProperties.loadPropertiesFromFile(props("kontagent_api_key=props-key\nkontagent_mode=production\n"));
        KontagentAPI.StartSession(activity, "u1");
        assertEquals("props-key", Kontagent.apiKey);
        assertEquals("production", Kontagent.mode);
        assertTrue(Kontagent.sessionRunning);
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                Kontagent.deviceInformation.get("v_maj"));
        // The user id reported is the sender id derived from the API key in use, not the "u1"
        // passed in.
        assertEquals(Kontagent.getSenderId("props-key"), KontagentAPI.UserID());
        KontagentAPI.EndSession();
        assertFalse(Kontagent.sessionRunning);

        // A file without the two keys makes the next session fall back to the key and mode from
        // resources.
        WelberexProperties.loadPropertiesFromFile(props("other=1\n"));
        KontagentAPI.StartSession(activity, "u1");
        assertEquals("epicforces-kontagent-key", Kontagent.apiKey);
        assertEquals("test", Kontagent.mode);
    }

    @Test
    public void revenueInCentsOnlyForIapEvents() throws Exception {
        // Revenue tracked before StartSession is not recorded, since the list at the end holds
        // only the two later amounts.
        KontagentAPI.TrackRevenue("iap", Collections.singletonMap("iap_v", "USD2.50"));  // before the session
        KontagentAPI.StartSession(activity, "u1");
        KontagentAPI.TrackRevenue("iap", Collections.singletonMap("iap_v", "USD2.50"));
        KontagentAPI.TrackRevenue("iap", Collections.singletonMap("iap_v", "$19.99"));
        KontagentAPI.TrackRevenue("iap", Collections.singletonMap("iap_v", "free"));
        KontagentAPI.TrackRevenue("level", Collections.singletonMap("iap_v", "USD1"));
        KontagentAPI.TrackRevenue("iap", Collections.singletonMap("other", "USD1"));
        // "USD2.50" becomes 250 and "$19.99" becomes 1999 after the currency prefix is stripped
        // and the amount is scaled to cents. "free" has no number, "level" is not an iap event,
        // and the last map has no "iap_v" key, so all three are dropped.
        assertEquals("[250, 1999]", Kontagent.revenues.toString());
    }

    /**
     * Writes the text to a new temporary file, which loadPropertiesFromFile then reads as
     * properties.
     */
    static File props(String text) throws Exception {
        File f = File.createTempFile("welberex", ".properties");
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }
}
