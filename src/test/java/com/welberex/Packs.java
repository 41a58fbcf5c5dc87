/*
 * Helpers shared by the pack tests: they launch the game with chosen features, play the GL
 * thread's first frame, wait for dialogs and screens that background threads bring up, and read
 * back what the host was asked and what landed on disk. The engine's native CRC check is replaced
 * by a shadow that records each path and answers with a verdict the test sets. Everything waits by
 * idling the main looper, so work posted from download threads runs on the test thread.
 */
package com.welberex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.sellarix.epicforces.EpicForcesActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.StandInServer;

/** Plays the device's part for the pack download tests: the GL thread, the app's shared state, the pack host. */
final class Packs {
    static final String HOST = "packs.epicforces.example";
    /** The folder of the 1280x720 platform with ETC ("uni") textures under urlsPrefix. */
    static final String DIR = "/1280x720/uni/";
    /**
     * Passed to the pack manager as the device's GL extension list; it includes the ETC1
     * extension.
     */
    static final String GL_EXTENSIONS = "GL_OES_depth24 GL_OES_compressed_ETC1_RGB8_texture";

    private Packs() {}

    /** Test shadow of the engine's pack check: records the files asked about and gives the test's verdict. */
    @Implements(DownloaderActivity.class)
    public static class ShadowPackCheck extends ShadowActivity {
        /**
         * A thread-safe list and a volatile flag, since the check may run on a download thread
         * while the test reads and sets them.
         */
        static final List<String> checked = new CopyOnWriteArrayList<>();
        static volatile boolean accept = true;

        @Implementation
        protected boolean nativeCheckFileCRC(String path) {
            checked.add(path);
            return accept;
        }
    }

    /** Starts the game with the shipped features plus the given ones, its statics cleared. */
    static EpicForcesActivity launch(String... features) throws Exception {
        GameRun.reset();
        // Cleared on each launch so neither paths nor a refusing verdict carry over from an
        // earlier test.
        ShadowPackCheck.checked.clear();
        ShadowPackCheck.accept = true;
        String[] shipped = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.supported_features);
        // The extra features go after the shipped ones, e.g. shipped {a, b} plus "obb_packs" gives
        // {a, b, obb_packs}.
        String[] all = Arrays.copyOf(shipped, shipped.length + features.length);
        System.arraycopy(features, 0, all, shipped.length, features.length);
        GameRun.ShadowFeatures.features = all;
        return GameRun.launch().get();
    }

    /** Leaves no pack manager, cached URLs or switched features to the next test. */
    static void clear() throws Exception {
        GameRun.reset();
        SupportedFeaturesHelper.Init(RuntimeEnvironment.getApplication());
    }

    /** The GL thread creates its surface with the ETC1 extension. */
    static void glReady(GameActivity game) throws Exception {
        // Idles afterwards so the main-thread work posted when the surface comes up runs before
        // the test goes on.
        GameRun.frame(game.findViewById(R.id.GameView), GameRun.gl(GL_EXTENSIONS), true);
        idle();
    }

    /** Waits for the download question (its size is counted on a background thread). */
    static AlertDialog question() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the download screen the game asked for until it finishes or shows a dialog. */
    static DownloaderActivity download(Intent intent) throws InterruptedException {
        assertNotNull(intent);
        // Forgets earlier dialogs, such as the download question, so the wait below sees only
        // dialogs this screen shows.
        ShadowAlertDialog.reset();
        DownloaderActivity d = Robolectric.buildActivity(DownloaderActivity.class, intent).setup().get();
        waitFor(() -> d.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return d;
    }

    /** The game is loading: the engine's init has run. */
    static boolean loading(GameActivity game) throws Exception {
        GameView view = (GameView) GameRun.get(game, "mGameView");
        GameRun.waitForInit(view);
        return view.IsNativeInited();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds, idling the main looper each round so results
        // posted from background threads are delivered; fails with "timed out" otherwise.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // Each byte is i * 31 + seed cut to 8 bits, e.g. seed 1 gives 1, 32, 63, so packs with
        // different seeds differ from the first byte.
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /** A zip whose entries are stored uncompressed, as expansion and OBB files are built. */
    static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry(name);
            CRC32 crc = new CRC32();
            crc.update(content);
            // A STORED entry needs its size and CRC before putNextEntry, which otherwise throws;
            // storing uncompressed keeps the raw bytes at a fixed offset that readPack reads.
            e.setMethod(ZipEntry.STORED);
            e.setSize(content.length);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(content);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** The bytes of a pack as the engine gets it: a descriptor with an offset and a length. */
    static byte[] readPack(String name) throws IOException {
        com.azakh.zge.AssetsFileDescriptorData d = AppData.GetPackFilesManager().GetAssetsFileDescriptorData(name);
        assertNotNull(name, d);
        java.nio.channels.FileChannel ch = new java.io.FileInputStream(d.FD).getChannel();
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate((int) d.Length);
        // A positional read of Length bytes starting at Offset within the file behind the
        // descriptor.
        ch.read(buf, d.Offset);
        return buf.array();
    }

    /** The paths asked of the pack host after the first `since` requests. */
    static List<String> paths(int since) {
        List<String> out = new java.util.ArrayList<>();
        List<StandInServer.Request> all = StandInServer.requests(HOST);
        for (StandInServer.Request r : all.subList(since, all.size()))
            out.add(r.method + " " + r.path + (r.range.isEmpty() ? "" : " " + r.range));
        return out;
    }
}
