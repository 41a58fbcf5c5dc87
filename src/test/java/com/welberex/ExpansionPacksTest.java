/*
 * Tests APK expansion handling. A delivered OBB is used directly. A missing one sends the game to
 * DownloaderActivity and the downloader service, whose licence check refuses. When only a mobile
 * network remains, the download screen asks for cellular permission. setUp zips a data.afgpack
 * into an OBB, declares its size in the package meta-data, and then launches the game in
 * apk_expansion_packs mode. tearDown clears whatever Packs left behind.
 */
package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.sellarix.epicforces.EpicForcesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** APK expansion files, delivered or fetched through the downloader service, whose licence check refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = GameRun.ShadowFeatures.class)
public class ExpansionPacksTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The pack content that the OBB zip wraps. Tests compare what the game reads against this
     * array.
     */
    final byte[] data = Packs.bytes(3000, 5);
    byte[] obb;
    EpicForcesActivity game;

    @Before
    public void setUp() throws Exception {
        obb = Packs.zip("data.afgpack", data);
        // The installed game declares its main expansion file's size and no patch file.
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putInt("EXPANSION_SIZE_MAIN", obb.length);
        meta.putInt("EXPANSION_VERSION_CODE_PATCH", 0);
        game = Packs.launch("apk_expansion_packs");
    }

    @After
    public void tearDown() throws Exception {
        Packs.clear();
    }

    @Test
    public void deliveredExpansionFileIsUsedWithoutDownload() throws Exception {
        // Placed where the downloader helpers look, under the expansion naming
        // main.<version>.<package>.obb with version 1.
        File f = new File(Helpers.getSaveFilePath(app), "main.1." + app.getPackageName() + ".obb");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), obb);
        Packs.glReady(game);
        // A file of the declared size is used as-is. No download screen is started and no dialog
        // is shown.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Packs.loading(game));
        assertArrayEquals(data, Packs.readPack("data.afgpack"));
    }

    @Test
    public void manifestWithoutMetaDataGivesTheDefaultFiles() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Without meta-data, the main file's size is reported as -1.
        assertEquals(-1, PackFilesManager.GetXApkFiles(app)[0].mFileSize);
    }

    /** Opens the download screen the game asks for; the platform runs the service that it starts and binds. */
    DownloaderActivity screen() throws Exception {
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(DownloaderActivity.class.getName(), screen.getComponent().getClassName());
        DownloaderService service = Robolectric.buildService(com.welberex.obb.DownloaderService.class).create().get();
        // Binding to the game's service is routed to this built instance, so the screen talks to
        // it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, com.welberex.obb.DownloaderService.class), service.onBind(null));
        DownloaderActivity d = Robolectric.buildActivity(DownloaderActivity.class, screen).setup().get();
        // The screen starts the service, carrying a pending intent back to itself. onStartCommand
        // is then called by hand to run it.
        Packs.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(com.welberex.obb.DownloaderService.class.getName(), start.getComponent().getClassName());
        assertNotNull(start.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT));
        service.onStartCommand(start, 0, 1);
        Packs.idle();
        return d;
    }

    @Test
    public void missingFileGoesToTheDownloaderServiceWhoseLicenceCheckRefuses() throws Exception {
        Packs.glReady(game);
        DownloaderActivity d = screen();
        TextView text = d.findViewById(R.id.progressTxt);
        // A refused licence is shown as a failure, but the screen stays open.
        assertEquals(app.getString(R.string.state_failed_unlicensed), text.getText().toString());
        assertFalse(d.isFinishing());
        Button pause = d.findViewById(R.id.downloading_pause_button);
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        // The pause button toggles between "Resume" and "Pause" on each click.
        assertEquals("Resume", pause.getText().toString());
        pause.performClick();
        assertEquals("Pause", pause.getText().toString());
    }

    @Test
    public void cellularPermissionDialogYesGrantsAndNoStaysPaused() throws Exception {
        Packs.glReady(game);
        DownloaderActivity d = screen();
        Button pause = d.findViewById(R.id.downloading_pause_button);

        // What the downloader service reports when only a mobile network is left.
        d.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.downloading_ask_cellular_permission_dialog), shadowOf(ask).getMessage().toString());
        // While it asks, the screen shows the Wi-Fi-disabled state and the button offers Resume.
        assertEquals(app.getString(R.string.state_paused_wifi_disabled),
                ((TextView) d.findViewById(R.id.progressTxt)).getText().toString());
        assertEquals("Resume", pause.getText().toString());
        d.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        // A second report while the dialog is open reuses the same dialog instead of opening a new
        // one.
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Packs.idle();
        // Answering No leaves the download paused.
        assertEquals("Resume", pause.getText().toString());

        d.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Once the previous dialog is closed, a new report asks again with a new dialog.
        assertNotSame(ask, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Packs.idle();
        // Answering Yes resumes the download.
        assertEquals("Pause", pause.getText().toString());
        // Once granted, the service's next report asks no more.
        d.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Pause", pause.getText().toString());
    }
}
