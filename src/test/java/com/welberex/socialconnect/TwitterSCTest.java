/*
 * Checks GameView's Twitter helpers against the default shared preferences: authorization counts
 * as valid only while both the access token and its secret are stored, and logout removes them.
 */
package com.welberex.socialconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welberex.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterSCTest {
    @Test
    public void checkAndLogoutUseTheStoredTokens() {
        Context app = RuntimeEnvironment.getApplication();
        GameView view = new GameView(app, null);
        // A fresh application has neither key, and the token alone is still not enough.
        assertFalse(view.Twitter_IsAuthValid());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("twitter_access_token", "token").commit();
        assertFalse(view.Twitter_IsAuthValid());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("twitter_access_token_secret", "secret").commit();
        assertTrue(view.Twitter_IsAuthValid());

        // Logout removes the stored token, so the check turns false again.
        view.Twitter_Logout();
        assertFalse(view.Twitter_IsAuthValid());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("twitter_access_token"));
    }
}
