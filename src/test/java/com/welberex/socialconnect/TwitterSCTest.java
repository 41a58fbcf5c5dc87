package com.welberex.socialconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwitterSCTest {
    @Test
    public void checkAndLogoutUseTheStoredTokens() {
        Context app = RuntimeEnvironment.getApplication();
        TwitterSC twitter = new TwitterSC(app);
        assertTrue(twitter.IsTweetAuthValid());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("twitter_access_token", "token").commit();
        assertTrue(twitter.IsTweetAuthValid());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("twitter_access_token_secret", "secret").commit();
        assertFalse(twitter.IsTweetAuthValid());

        twitter.Twitter_Logout();
        assertTrue(twitter.IsTweetAuthValid());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("twitter_access_token"));
    }
}
