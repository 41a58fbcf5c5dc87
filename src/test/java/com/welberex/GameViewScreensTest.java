/*
 * Checks screens the engine opens through GameView: a movie played from a slice of a pack file in
 * MoviePlayerActivity, the news subscriber, and a wallpaper unpacked from a zip pack and handed to
 * the package installer. Pack files are written straight into the data folder. The activity shadow
 * catches the started intents, and the tests replay them into new activities. ShadowMediaPlayer
 * plays the movie: it has media info for the exact file slice the movie asks for, and a create
 * listener keeps its shadow.
 */
package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellarix.epicforces.EpicForcesActivity;
import com.welberex.mediaplayer.MoviePlayerActivity;
import com.welberex.mediaplayer.MoviesSubtitleItem;
import com.welberex.subscriber.SubscriberActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The news subscriber, a movie from a pack and a wallpaper from a pack, started as the engine starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {ShadowEngine.class, GameRun.ShadowFeatures.class})
public class GameViewScreensTest {
    // Set by the create listener when the movie activity makes its player.
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        GameRun.reset();
    }

    private static File inDataFolder(EpicForcesActivity a, String name, byte[] content) throws Exception {
        // Resolutions are set up first so the destination name is the one for the current screen.
        AppData.GetPackFilesManager().SetUpAndCheckResolutions(a);
        File f = new File(AppData.GetPackFilesManager().GetDestinationFileName(name));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    private static String subtitle(MoviePlayerActivity m) {
        // The subtitle view is the second child of the content root, so this depends on the
        // layout's child order.
        ViewGroup root = (ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(1)).getText().toString();
    }

    @Test
    public void movieFromPackPlaysItsSliceWithSubtitlesAndReturnsToTheGame() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameView view = a.findViewById(R.id.GameView);
        // 8192 bytes, so the slice starting at 1000 with length 4000 lies inside the file.
        inDataFolder(a, "dataMovies.afgpack", new byte[8192]);
        AssetFileDescriptor pack = AppData.GetPackFilesManager().GetAssetFileDescriptorByName("dataMovies.afgpack", true);
        // Media info is known only for the slice at the pack's start offset plus 1000, length
        // 4000: it plays for 3000 ms and is ready at once. A data source with other numbers would
        // not match it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(pack.getFileDescriptor(), pack.getStartOffset() + 1000, 4000),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        ArrayList<MoviesSubtitleItem> subtitles = new ArrayList<>();
        subtitles.add(new MoviesSubtitleItem(500, 1500, "First"));
        subtitles.add(new MoviesSubtitleItem(1500, 2500, "Second"));

        // Offset 1000 and length 4000 must match the registered slice, and 0.5 becomes the
        // player's volume.
        view.PlayMovieFromPack("dataMovies.afgpack", 1000, 4000, subtitles, 0.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.IsMoviePlaying());
        Intent intent = shadowOf(a).getNextStartedActivity();
        MoviePlayerActivity m = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        // At 600 ms the first subtitle (500 to 1500) shows; at 1600 ms the second; at 2600 ms
        // neither.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("First", subtitle(m));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("Second", subtitle(m));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("", subtitle(m));
        assertFalse(m.isFinishing());

        // At 3100 ms playback has passed its 3000 ms length, so completion finishes the activity.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(m.isFinishing());
        // Resuming the game view after the movie clears the playing flag.
        view.onResume();
        assertFalse(view.IsMoviePlaying());

        m = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
        long now = SystemClock.uptimeMillis();
        // A press alone doesn't end the movie; the release does.
        m.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(m.isFinishing());
        m.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(m.isFinishing());

        // No such pack is in the data folder, so the player activity finishes at once.
        view.PlayMovieFromPack("dataNoMovies.afgpack", 0, 100, subtitles, 1f);
        shadowOf(Looper.getMainLooper()).idle();
        m = Robolectric.buildActivity(MoviePlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(m.isFinishing());
    }

    @Test
    public void newsSubscriberOpensAndAMissingWallpaperPackIsLogged() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameView view = a.findViewById(R.id.GameView);
        // Drops activities started during launch, so the next one read is the subscriber.
        shadowOf(a).clearNextStartedActivities();
        a.showNewsSubscriber();
        shadowOf(Looper.getMainLooper()).idle();
        Intent subscriber = shadowOf(a).getNextStartedActivity();
        assertEquals(SubscriberActivity.class.getName(), subscriber.getComponent().getClassName());
        assertEquals("Epic Forces", subscriber.getStringExtra("Application Name"));

        ShadowLog.clear();
        // The wallpaper pack isn't in the data folder, so nothing starts and the failure is logged
        // under the GameView tag.
        view.UnpackAndInstallWallpaper("wallpaper1");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("GameView").stream().anyMatch(l -> l.msg.contains("can not load wallpapers")));
    }

    @Test
    public void wallpaperIsExtractedFromItsPackAndInstalled() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameView view = a.findViewById(R.id.GameView);
        // A zip pack holding two entries, so the right one must be picked by name.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("wallpaper1"));
            out.write("first".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("wallpaper2"));
            out.write("second".getBytes("UTF-8"));
        }
        inDataFolder(a, "dataWallpapers.afgpack", zip.toByteArray());
        shadowOf(a).clearNextStartedActivities();

        view.UnpackAndInstallWallpaper("wallpaper2");
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The entry is written as its name plus .apk in the data folder, and the install intent
        // points at that file.
        File apk = new File(AppData.GetPackFilesManager().GetDataFolder(), "wallpaper2.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        assertArrayEquals("second".getBytes("UTF-8"), Files.readAllBytes(apk.toPath()));
    }
}
