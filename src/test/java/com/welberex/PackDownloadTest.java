package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellarix.epicforces.EpicForcesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.StandInServer;

/** The game's packs fetched over HTTP from urlsPrefix, and the single OBB pack. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {GameRun.ShadowFeatures.class, Packs.ShadowPackCheck.class})
public class PackDownloadTest {
    // The paths match the 1280x720 landscape qualifiers in the config; AUDIO sits at the host
    // root, outside any resolution folder.
    static final String DATA = Packs.DIR + "data.afgpack", EN = Packs.DIR + "localization.en.afgpack",
            DE = Packs.DIR + "localization.de.afgpack", AUDIO = "/dataAudio.afgpack", OBB = Packs.DIR + "main.obb";
    // Sizes are 1048576, 524288, 1048576 and 524287 bytes, and each seed gives different content,
    // so a pack saved under the wrong name fails assertArrayEquals.
    final byte[] data = Packs.bytes(1 << 20, 1), en = Packs.bytes(512 << 10, 2), de = Packs.bytes(1 << 20, 3),
            audio = Packs.bytes((512 << 10) - 1, 4);

    EpicForcesActivity game;
    int since;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        for (String p : new String[] {DATA, EN, DE, AUDIO, OBB})
            StandInServer.remove(Packs.HOST, p);
        StandInServer.put(Packs.HOST, DATA, data);
        StandInServer.put(Packs.HOST, EN, en);
        StandInServer.put(Packs.HOST, DE, de);
        StandInServer.put(Packs.HOST, AUDIO, audio);
        // Requests left over from earlier tests stay on the shared server, so later path lists
        // start after this count.
        since = StandInServer.requests(Packs.HOST).size();
    }

    @After
    public void tearDown() throws Exception {
        Packs.clear();
    }

    /** Asks, answers OK and returns the download screen's request. */
    IntentForResult ok() throws Exception {
        // Waits for the question dialog, clicks OK, then idles so the game's click handler starts
        // the download screen.
        AlertDialog ask = Packs.question();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Packs.idle();
        IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(DownloaderActivity.class.getName(), next.intent.getComponent().getClassName());
        // The game's request code for the download screen; receiveResult later hands results back
        // under this intent.
        assertEquals(1, next.requestCode);
        return next;
    }

    String dest(String name) {
        return AppData.GetPackFilesManager().GetDestinationFileName(name);
    }

    @Test
    public void neededPacksAreCountedFetchedResumedAndTheGameLoads() throws Exception {
        game = Packs.launch();
        Packs.glReady(game);
        // 1 MiB + 512 KiB + (512 KiB - 1): the German pack is not counted, and the size shows in whole MB.
        assertEquals("The game needs to download 1 MB of data. Download now?",
                shadowOf(Packs.question()).getMessage().toString());
        // A partial download from an earlier run.
        Files.write(new File(dest("data.afgpack.tmp")).toPath(), Arrays.copyOf(data, 1000));
        // Twelve bytes short of a full KiB is irrelevant here: what matters is the 1000-byte
        // partial file, which makes the data request below carry "bytes=1000-".
        IntentForResult next = ok();

        DownloaderActivity d = Packs.download(next.intent);
        assertTrue(d.isFinishing());
        assertEquals(DownloaderActivity.RESULT_OK, shadowOf(d).getResultCode());
        assertArrayEquals(data, Packs.read(dest("data.afgpack")));
        assertArrayEquals(en, Packs.read(dest("localization.en.afgpack")));
        assertArrayEquals(audio, Packs.read(dest("dataAudio.afgpack")));
        assertFalse(new File(dest("localization.de.afgpack")).exists());
        assertFalse(new File(dest("data.afgpack.tmp")).exists());
        // The first three GETs are the size count at question time; the last three are the
        // download, where data resumes from byte 1000 and German is skipped both times.
        assertEquals(Arrays.asList("GET " + DATA, "GET " + EN, "GET " + AUDIO,
                "GET " + DATA + " bytes=1000-", "GET " + EN, "GET " + AUDIO), Packs.paths(since));
        // Each pack is checked by the engine as its ".tmp" file, before it takes its final name.
        assertEquals(Arrays.asList(dest("data.afgpack.tmp"), dest("localization.en.afgpack.tmp"), dest("dataAudio.afgpack.tmp")),
                Packs.ShadowPackCheck.checked);
        ProgressBar bar = d.findViewById(R.id.progressBar1);
        // The bar ends full on the last pack fetched, so max and progress both equal the audio
        // size, 524287.
        assertEquals(audio.length, bar.getMax());
        assertEquals(audio.length, bar.getProgress());
        assertEquals("Downloading dataAudio.afgpack", ((TextView) d.findViewById(R.id.progressTxt)).getText().toString());

        // A RESULT_OK from the download screen lets the game go on to load instead of quitting.
        shadowOf(game).receiveResult(next.intent, DownloaderActivity.RESULT_OK, null);
        assertFalse(game.isFinishing());
        assertTrue(Packs.loading(game));
    }

    @Test
    public void redirectLeavesTheSizeUnknownAndCancelQuits() throws Exception {
        // Redirects that change the protocol are not followed by the size count.
        StandInServer.put(Packs.HOST, DATA + ".redirect", "https://" + Packs.HOST + DATA);
        game = Packs.launch();
        Packs.glReady(game);
        AlertDialog ask = Packs.question();
        assertEquals("The game needs to download 0 MB of data. Download now?", shadowOf(ask).getMessage().toString());
        // Cancelling the question quits the game without starting the download screen.
        ask.cancel();
        Packs.idle();
        assertTrue(game.isFinishing());
        assertEquals(null, shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void packFailingTheEngineCheckIsFetchedFourTimesThenTheGameQuits() throws Exception {
        game = Packs.launch();
        Packs.glReady(game);
        IntentForResult next = ok();
        // The engine finds the pack damaged each time, so it stays needed.
        Packs.ShadowPackCheck.accept = false;
        DownloaderActivity d = Packs.download(next.intent);
        assertEquals(DownloaderActivity.RESULT_USER_CANCELED, shadowOf(d).getResultCode());
        List<String> paths = Packs.paths(since);
        // One GET from the size count plus four download attempts; each failed check discards the
        // file and fetches it again.
        assertEquals(1 + 4, Collections.frequency(paths, "GET " + DATA));
        // Only the size-count GET: once data gives up, the download stops before reaching audio.
        assertEquals(1, Collections.frequency(paths, "GET " + AUDIO));
        assertFalse(new File(dest("data.afgpack")).exists());
        assertFalse(new File(dest("data.afgpack.tmp")).exists());
        assertEquals(Collections.nCopies(4, dest("data.afgpack.tmp")), Packs.ShadowPackCheck.checked);

        shadowOf(game).receiveResult(next.intent, shadowOf(d).getResultCode(), null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void connectionErrorShowsTheMessageAndEndsAsCanceled() throws Exception {
        // The ".invalid" domain never resolves, so the English pack's fetch fails at connection.
        StandInServer.put(Packs.HOST, EN + ".redirect", "http://nowhere.invalid/localization.en.afgpack");
        game = Packs.launch();
        Packs.glReady(game);
        DownloaderActivity d = Packs.download(ok().intent);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection failed. Please check your network and try again.", shadowOf(failed).getMessage().toString());
        // The download screen stays open until the user dismisses the error.
        assertFalse(d.isFinishing());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Packs.idle();
        assertTrue(d.isFinishing());
        assertEquals(DownloaderActivity.RESULT_USER_CANCELED, shadowOf(d).getResultCode());
        // Packs fetched before the failure are kept, so data is already complete on disk.
        assertArrayEquals(data, Packs.read(dest("data.afgpack")));
    }

    @Test
    public void errorAnswerIsNotTakenForThePack() throws Exception {
        // With "obb_packs" the game wants the single OBB file, which setUp removed from the host,
        // so the host answers with an error.
        game = Packs.launch("obb_packs");
        Packs.glReady(game);
        DownloaderActivity d = Packs.download(ok().intent);
        assertEquals(DownloaderActivity.RESULT_USER_CANCELED, shadowOf(d).getResultCode());
        assertFalse(new File(dest("main.obb")).exists());
    }

    @Test
    public void obbPackIsOneFileWhosePacksAreReadFromInside() throws Exception {
        byte[] obb = Packs.zip("data.afgpack", data);
        StandInServer.put(Packs.HOST, OBB, obb);
        game = Packs.launch("obb_packs");
        Packs.glReady(game);
        DownloaderActivity d = Packs.download(ok().intent);
        assertEquals(DownloaderActivity.RESULT_OK, shadowOf(d).getResultCode());
        // Once for the size count and once for the download.
        assertEquals(Arrays.asList("GET " + OBB, "GET " + OBB), Packs.paths(since));
        assertArrayEquals(obb, Packs.read(dest("main.obb")));
        // The OBB file is not passed to the engine's pack check.
        assertEquals(0, Packs.ShadowPackCheck.checked.size());
        // The pack is read from inside the OBB through the descriptor's offset and length, not
        // from a separate file.
        assertArrayEquals(data, Packs.readPack("data.afgpack"));
    }
}
