/*
 * Tests the data check that runs once GL is ready: how texture compression, platform resolution
 * and pack availability decide whether the game loads, quits or offers a download. GameRun drives
 * the activity and its GL frames, and ShadowEngine records each native engine call as a string.
 * The screen is 1280x720 landscape unless a test overrides it. A clean check ends in a native
 * init; a failed check shows a dialog and leaves the engine untouched.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sellarix.epicforces.EpicForcesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

/** The data check once GL is ready. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {ShadowEngine.class, GameRun.ShadowFeatures.class})
public class DataCheckTest {
    @Before
    public void setUp() throws Exception {
        // ShadowEngine.calls and AppData's pack manager are reached statically, so they outlive a
        // single test. They are reset first.
        GameRun.reset();
    }

    @Test
    public void dataInTheDataFolderLoadsTheGame() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameRun.waitForInit(GameRun.loadGame(a));

        PackFilesManager packs = AppData.GetPackFilesManager();
        // The packs loaded here match 1280x720 with PVR textures.
        assertEquals("pvr", packs.GetTexturesName());
        assertEquals(1, packs.GetPlatformType());
        assertEquals("1280x720", packs.GetResolution());
        assertEquals("1280x720", packs.GetDataResolution());
        // The init record starts with the language "en", and it ends with a thread whose name
        // starts with "Thread-". That shows init ran off the main thread.
        assertTrue(ShadowEngine.calls.get(0).startsWith("init en 1 2 Thread-"));
        assertTrue(GameRun.shown(a, R.id.LogoLayoutInMain));
        // After init the logo layout is still up, and the game layout is not shown yet.
        assertFalse(GameRun.shown(a, R.id.GameLayout));
    }

    @Test
    public void textureTypeIsTheBestCompressionOffered() {
        PackFilesManager packs = new PackFilesManager();
        // An empty extension string gives 0. When several formats are offered, the highest-ranked
        // one wins: ATC beats ETC1, giving 3, and PVRTC beats S3TC, giving 4.
        assertEquals(0, packs.GetTextureCompressionType(""));
        assertEquals(1, packs.GetTextureCompressionType("GL_OES_compressed_ETC1_RGB8_texture GL_OES_depth24"));
        assertEquals(3, packs.GetTextureCompressionType("GL_OES_compressed_ETC1_RGB8_texture GL_AMD_compressed_ATC_texture"));
        assertEquals(4, packs.GetTextureCompressionType("GL_EXT_texture_compression_s3tc GL_IMG_texture_compression_pvrtc"));
        packs.SetUpGLExtensionsString("GL_OES_depth24");
        // With no compression extension at all, the texture name falls back to "uni".
        assertEquals("uni", packs.GetTexturesName());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void largerScreenTakesTheHighestPlatformBelowIt() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        PackFilesManager packs = AppData.GetPackFilesManager();
        // A 1920x1080 screen has no platform of its own, so it takes 1280x720. The display string
        // still reports the real screen size.
        assertTrue(packs.SetUpAndCheckResolutions(a));
        assertEquals(1, packs.GetPlatformType());
        assertEquals("1280x720", packs.GetResolution());
        assertEquals("1920x1080", packs.GetDisplayResolutionString());
        assertEquals(1280, packs.GetPlatformResourceSize().x);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void tooSmallScreenGetsTheDialogThatQuits() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        // The first frame offers PVRTC on a screen below 1280x720, which fails the check.
        GameRun.frame(a.findViewById(R.id.GameView), GameRun.gl(GameRun.PVRTC), true);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.wrong_resolution_message), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be dismissed. Its only exit is the button that finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The engine is never initialised.
        assertTrue(ShadowEngine.calls.isEmpty());
    }

    @Test
    public void missingDataOffersTheDownloadWithItsSize() throws Exception {
        StandInServer.start();
        // The packs for 1280x720 PVR total 3 MiB plus two 1 KiB files.
        StandInServer.put("packs.epicforces.example", "/1280x720/pvr/data.afgpack", new byte[3 * 1024 * 1024]);
        StandInServer.put("packs.epicforces.example", "/1280x720/pvr/localization.en.afgpack", new byte[1024]);
        StandInServer.put("packs.epicforces.example", "/dataAudio.afgpack", new byte[1024]);
        EpicForcesActivity a = GameRun.launch().get();
        GameRun.frame(a.findViewById(R.id.GameView), GameRun.gl(GameRun.PVRTC), true);

        AlertDialog dialog = null;
        // The dialog appears only after the server has answered. The loop idles the main looper
        // and polls every 20 ms, giving up after 1500 tries, about 30 seconds.
        for (int i = 0; i < 1500 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(20);
        }
        // "#" is replaced by 3 for 3 MiB + 2 KiB, so the size is shown in whole megabytes.
        assertEquals(a.getString(R.string.NeedToDownloadMsg).replace("#", "3"), shadowOf(dialog).getMessage().toString());
        assertTrue(ShadowEngine.calls.isEmpty());
    }
}
