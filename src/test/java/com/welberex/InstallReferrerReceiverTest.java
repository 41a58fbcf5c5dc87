/*
 * Robolectric tests of the install-referrer path: a Play install broadcast carrying a "referrer"
 * extra reaches InstallReferrerReceiver, which stores the value under INSTALL_REFERRER in its
 * private preferences file. ReferralReceiver.Referrer reads that stored value back and gives ""
 * while none is stored. An intent with no extras makes onReceive throw NullPointerException before
 * anything is written.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    @Test
    public void referrerBroadcastIsStoredAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setClassName(app, InstallReferrerReceiver.class.getName())
                .putExtra("referrer", "utm_source=shop&utm_campaign=spring"));
        // Broadcasts are delivered through the main looper, so onReceive runs only once it is
        // idled; without this the asserts would see nothing stored.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=shop&utm_campaign=spring", app.getSharedPreferences(
                InstallReferrerReceiver.PREFS_FILE_NAME, Context.MODE_PRIVATE).getString("INSTALL_REFERRER", null));
        assertEquals("utm_source=shop&utm_campaign=spring", ReferralReceiver.Referrer(app));
    }

    @Test
    public void broadcastWithoutExtrasFailsBeforeStoringAnything() {
        Application app = RuntimeEnvironment.getApplication();
        // Checks the starting state, so the later "" proves the failed receive wrote nothing
        // rather than reading an empty value left from before.
        assertEquals("", ReferralReceiver.Referrer(app));
        try {
            // The receiver is called directly, so its exception reaches the test instead of being
            // swallowed by broadcast delivery.
            new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER"));
            fail();
        } catch (NullPointerException expected) {
        }
        assertFalse(app.getSharedPreferences(InstallReferrerReceiver.PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .contains("INSTALL_REFERRER"));
        assertEquals("", ReferralReceiver.Referrer(app));
    }
}
