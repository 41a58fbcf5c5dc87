/*
 * Tests the services the native engine asks of NativeCallsReciever and GameView. These cover
 * device and app facts, settings, HTTP fetches, image conversion, text rendering, the clipboard,
 * toasts, outgoing intents and pack file descriptors. Each test launches a fresh activity after
 * GameRun.reset. Many calls are static, so they read the application and activity the launch set
 * up.
 */
package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import com.azakh.zge.AssetsFileDescriptorData;
import com.sellarix.epicforces.EpicForcesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubs.server.StandInServer;

/** What the engine asks of NativeCallsReciever and GameView. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {ShadowEngine.class, GameRun.ShadowFeatures.class})
public class EngineServicesTest {
    private EpicForcesActivity a;

    @Before
    public void setUp() throws Exception {
        GameRun.reset();
        a = GameRun.launch().get();
    }

    @Test
    public void deviceFactsAndSettings() {
        Context app = a.getApplicationContext();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With an empty SIM country, the code comes from the network instead, "de".
        shadowOf(phone).setSimCountryIso("");
        shadowOf(phone).setNetworkCountryIso("de");
        shadowOf(AccountManager.get(app)).addAccount(new Account("hero@example.com", "com.google"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        new ReferralReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source=shop"));

        assertEquals("a1b2c3d4", NativeCallsReciever.GetUDID());
        assertEquals("1.0", NativeCallsReciever.GetAppVersion());
        assertEquals("1", NativeCallsReciever.GetAppVersionCode());
        assertEquals("de", NativeCallsReciever.CountryIsoCode());
        assertEquals("hero@example.com", NativeCallsReciever.GoogleUsername());
        assertEquals("en", NativeCallsReciever.ActualLanguage());
        assertEquals("utm_source=shop", NativeCallsReciever.MarketReferrer());
        assertEquals("market://details?id=com.sellarix.epicforces", NativeCallsReciever.MarketURL());
        // Settings come from the game's resources. An unknown key gives an empty string, not null.
        assertEquals("http://packs.epicforces.example", NativeCallsReciever.GetResValue("urlsPrefix"));
        assertEquals("", NativeCallsReciever.GetResValue("noSuchSetting"));
        assertEquals("http://services.epicforces.example/", NativeCallsReciever.GetWelberexServicesPath());
        assertEquals("A", NativeCallsReciever.GetGivenBalanceGroupId());
        assertFalse(NativeCallsReciever.UseLocalDownloadableResources());
        assertFalse(NativeCallsReciever.HasExpansionPatch());
        assertTrue(NativeCallsReciever.isOnline());
        assertTrue(NativeCallsReciever.GetFreeMemorySize() > 0);
        // Robolectric's clock stands still unless the looper is idled, so the uptime equals the
        // int-cast elapsed time exactly.
        assertEquals((int) SystemClock.elapsedRealtime(), NativeCallsReciever.ActualUpTime());
        assertTrue(NativeCallsReciever.IsApplicationInstalled("com.sellarix.epicforces"));
        assertFalse(NativeCallsReciever.IsApplicationInstalled("com.example.none"));
        assertEquals("1", ((GameView) a.findViewById(R.id.GameView)).GameProperties().getString("service.protocol.version"));
    }

    @Test
    public void downloadManagerPropertiesNameTheTextures() {
        AppData.GetPackFilesManager().SetUpGLExtensionsString(GameRun.PVRTC);
        // The result is the base URL, the game name, the version and the texture name. The texture
        // name follows the last extension string given.
        assertArrayEquals(new String[] {"http://packs.epicforces.example/updatable/", "epicforces", "1.0", "pvr"},
                NativeCallsReciever.DownloadManagerProperties());
        AppData.GetPackFilesManager().SetUpGLExtensionsString("GL_AMD_compressed_ATC_texture");
        assertEquals("atc", NativeCallsReciever.DownloadManagerProperties()[3]);
    }

    @Test
    public void httpDownloadAndGet() {
        StandInServer.start();
        StandInServer.put("services.epicforces.example", "/data/news.txt", "news of the day");
        StandInServer.put("services.epicforces.example", "/data/broken.txt", "server error page");
        StandInServer.put("services.epicforces.example", "/data/broken.txt.status", "500");

        assertEquals("news of the day", new String(NativeCallsReciever.HttpDownload("http://services.epicforces.example/data/news.txt", 5000, 5000)));
        // A 500 status makes HttpDownload return null, while a malformed URL gives an empty array.
        assertNull(NativeCallsReciever.HttpDownload("http://services.epicforces.example/data/broken.txt", 5000, 5000));
        assertEquals(0, NativeCallsReciever.HttpDownload("not a url", 5000, 5000).length);
        assertEquals("news of the day", NativeCallsReciever.HttpGet("https://services.epicforces.example/data/news.txt"));
        // HttpGet returns the body even on a 500, and "" for a malformed URL.
        assertEquals("server error page", NativeCallsReciever.HttpGet("http://services.epicforces.example/data/broken.txt"));
        assertEquals("", NativeCallsReciever.HttpGet("not a url"));
    }

    // Encodes a blank image of the given size with desktop ImageIO, because the test runs on the
    // JVM.
    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void imagesAndTextToPng() throws Exception {
        byte[] png = NativeCallsReciever.ConvertJpegToPng(jpeg(80, 60));
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(80, b.getWidth());
        byte[] square = NativeCallsReciever.ConvertJpegToSquarePng(jpeg(80, 60));
        b = BitmapFactory.decodeByteArray(square, 0, square.length);
        // An 80x60 JPEG becomes a 60x60 PNG: the shorter side sets both dimensions.
        assertEquals(60, b.getWidth());
        assertEquals(60, b.getHeight());

        GameView view = a.findViewById(R.id.GameView);
        assertTrue(view.GetImageFromText("Epic", "DejaVuSansMono-Oblique", 20, 0, true, 200, 40, "#FFFFFF").length > 0);
        // Empty text and an unknown font still yield image bytes. Only the log shows that the
        // typeface failed.
        assertTrue(view.GetImageFromText("", "Missing", 20, 0, false, 200, 40, "#FFFFFF").length > 0);
        assertEquals("typeface created: DejaVuSansMono-Oblique", ShadowLog.getLogsForTag("image text").get(0).msg);
        assertEquals("typeface not created: Missing", ShadowLog.getLogsForTag("image text").get(1).msg);
    }

    @Test
    public void clipboardToastLinksAndShare() {
        GameView view = a.findViewById(R.id.GameView);
        assertTrue(view.CopyToClipboard("code 42"));
        assertEquals("code 42", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        NativeCallsReciever.ToastShow("Saved", 2f, Gravity.TOP);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, toast.getGravity());
        // A duration of 2f keeps the toast up for 2 seconds. It is still showing at 1.9 s and
        // cancelled by 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(shadowOf(toast).isCancelled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(toast).isCancelled());
        NativeCallsReciever.ToastShow("Level up", 10f, Gravity.CENTER);
        // ToastHide cancels a toast long before its 10 seconds run out.
        NativeCallsReciever.ToastHide();
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());

        NativeCallsReciever.ShowBrowser("http://www.epicforces.example/news");
        assertEquals("http://www.epicforces.example/news", shadowOf(a).getNextStartedActivity().getDataString());
        NativeCallsReciever.OpenPlayMarketWithGame();
        assertEquals("market://details?id=com.sellarix.epicforces", shadowOf(a).getNextStartedActivity().getDataString());
        view.OpenSendMessageWindow("Join me", "Epic Forces");
        // The share intent is wrapped in a chooser. The real ACTION_SEND intent is its
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Epic Forces", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The store link is appended to the message after a newline.
        assertEquals("Join me\nmarket://details?id=com.sellarix.epicforces", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void packDescriptorsFromTheDataFolder() throws Exception {
        GameRun.packsInDataFolder(a);
        File pack = new File(AppData.GetPackFilesManager().GetDestinationFileName("data.afgpack"));
        AssetsFileDescriptorData data = (AssetsFileDescriptorData) NativeCallsReciever.GetAssetsFileDescriptorData("data.afgpack");
        assertTrue(data.FD.valid());
        // A pack in the data folder is described from offset 0 through the file's full length.
        assertEquals(0, data.Offset);
        assertEquals(pack.length(), data.Length);
        // A pack that is not present gives null.
        assertNull(NativeCallsReciever.GetAssetsFileDescriptorData("none.afgpack"));
    }
}
