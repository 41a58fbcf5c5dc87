/*
 * Stand-in for the game engine's pack check (the native DownloaderActivity.nativeCheckFileCRC of libEpicForces):
 * the plain engine accepts every pack it is asked about. Registered for all runs in robolectric.properties.
 */
package stubs.engine;

import com.welberex.DownloaderActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DownloaderActivity.class)
public class ShadowDownloaderActivity extends ShadowActivity {
    @Implementation
    protected boolean nativeCheckFileCRC(String url) {
        // The url argument is never read.
        return true;
    }
}
