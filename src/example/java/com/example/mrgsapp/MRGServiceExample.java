/*
 * Runs an app through the MRGS library from start to stop, printing what each public call gives
 * back. StandInServer answers the library's hosts, and a request count taken before any call lets
 * the test wait for and print only the requests the app made. The ad page is reached by reflection
 * through MRGService's and MRGSAdman's _adman fields, and its script messages are fed by hand in
 * the order a real page would send them. The activity built at the start is passed to onStart, the
 * SQLite controller and onStop, so one activity lives through the whole run.
 */
package com.example.mrgsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ConsoleMessage;

import com.my.android.adman.Adman;
import com.my.android.adman.Platform;
import com.my.android.adman.view.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import ru.pelraro.mrgservice.MRGSAdman;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSFileManager;
import ru.pelraro.mrgservice.MRGSLogService;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSMoreGames;
import ru.pelraro.mrgservice.MRGSPromo;
import ru.pelraro.mrgservice.MRGSSqlite;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.MRGService;
import stubs.server.StandInServer;

/**
 * An app using the MRGS library through its public calls: it queues an item and passes its activity's start (which
 * sends the queued items) and stop on to MRGService, reads device and application facts, shows the showcase of
 * games and prints its delegate's events, loads the promo (from the stand-in server), keeps a table in SQLite,
 * writes to the log service and opens the more-games screen. The ad page's script (which Robolectric's WebView
 * does not run) is played by its console messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceExample {
    private String promo;

    @Test
    public void appUsingTheLibrary() throws Exception {
        Platform.serve();
        // The answers are registered before the library is touched, so its first requests already
        // find them.
        StandInServer.put("mrgs.service.example", "/mrgs/api.php", "ok");
        StandInServer.put("ad.promo.example", "/mobile/PROMO_SLOT_ID",
                "{\"sections\":[{\"all-apps\":{\"games\":[{\"bannerID\":5,\"mrgs_id\":\"m-5\"}]},\"slot-apps\":{}}]}");
        StandInServer.put(Platform.AD, "/mobile/4567", "{\"html_wrapper\":\"<html>games</html>\","
                + "\"showcaseGames\":{\"banners\":[{\"id\":\"g1\",\"title\":\"A game\"}]}}");

        // Requests the MRGS host has had so far; the later wait and print use only those from this
        // index on.
        int sent = StandInServer.requests("mrgs.service.example").size();
        // The event carries a GET map with the action and a POST map with the level, both queued
        // until the start sends them.
        MRGSMap event = new MRGSMap("GET", new MRGSMap("action", "gameEvent"));
        event.put("POST", new MRGSMap("level", 3));
        MRGSTransferManager.addToSendingBuffer(event);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        System.out.println("app " + MRGSApplication.instance().getAppId() + " "
                + MRGSApplication.instance().getApplicationBundleDisplayName() + " on "
                + MRGSDevice.instance().getSystemName() + " " + MRGSDevice.instance().getSystemVersion()
                + ", device " + MRGSDevice.instance().getOpenUDID());

        MRGService.instance().setAdmanDelegateAndName(new MRGSAdman.Delegate() {
            public void onLoadComplete(boolean notification) { System.out.println("showcase loaded, notification " + notification); }
            public void onViewComplete() { System.out.println("showcase shown"); }
        }, "More games");
        // The first page only reports it is ready with one banner; reloadAdman then fetches again
        // and builds a new page, which is the one used from here on.
        page(adPage(), "adman://onReady,1");
        MRGService.instance().reloadAdman();
        AdView view = adPage();
        // This time the ready message names the showcaseGames format, which the title and
        // showAdman calls below need.
        page(view, "adman://onReady,1,showcaseGames");
        MRGService.instance().setAdmanTitle("Games");
        MRGService.instance().showAdman();
        page(view, "adman://onComplete");

        MRGSPromo.getPromo(new MRGSPromo.MRGSPromoDelegate() {
            public void loadDataSuccess(String answer) { promo = answer; }
            public void loadDataFail(String error) { promo = "failed: " + error; }
        });
        // Waits at most 100 × 50 ms = 5 s, idling the main looper each time so the delegate's
        // callback, posted there, can run and set promo.
        for (int i = 0; i < 100 && promo == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("promo: " + promo);
        // Clicks banner 5, the bannerID in the promo answer registered above.
        MRGSPromo.promoClick(5);

        String dir = "MRGService/Example/";
        // The folder is created under the app's writable path before the SQLite controller opens a
        // file in it.
        MRGSFileManager.createDirs(MRGSFileManager.getWritableAppPath() + dir);
        MRGSSqlite db = MRGSSqlite.shredController(activity, dir, "scores.dat");
        // "if not exists" lets the statement run again on a database that already has the table.
        db.execQueryWithChanges("CREATE TABLE if not exists 'scores' ( 'id' INTEGER PRIMARY KEY, 'name' TEXT, 'score' INTEGER );");
        MRGSMap score = new MRGSMap("name", "Commander");
        score.addObject("score", 1200);
        db.save("scores", score);
        System.out.println("scores: " + db.list("scores"));

        MRGSLogService.add("level 3 won", 3);
        // Waits up to 5 s for two new requests to the MRGS host beyond the count taken at the
        // start.
        for (int i = 0; i < 100 && StandInServer.requests("mrgs.service.example").size() < sent + 2; i++)
            Thread.sleep(50);
        for (StandInServer.Request r : Platform.requests("mrgs.service.example", sent))
            System.out.println("MRGS server got " + r.query + " " + r.bodyText());

        MRGSMoreGames.open();
        // Robolectric records the intent that MRGSMoreGames.open() started; it is read from the
        // application's shadow.
        System.out.println("opened " + shadowOf(activity.getApplication()).getNextStartedActivity());
        // Pairs the onStart above, closing the activity's session with the library.
        MRGService.instance().onStop(activity);
    }

    /** The library's ad page, loaded once AdmanService has fetched the data. */
    private static AdView adPage() throws Exception {
        // Drain first, so the ad data has arrived and the view holding the page exists.
        Platform.drain();
        Object adman = MRGService.instance();
        // Walks two fields named _adman: on the MRGService instance it gives the MRGSAdman object,
        // and on that the Adman view.
        for (Class<?> c : new Class<?>[] {MRGService.class, MRGSAdman.class}) {
            Field field = c.getDeclaredField("_adman");
            field.setAccessible(true);
            adman = field.get(adman);
        }
        AdView view = (AdView) ((Adman) adman).getChildAt(0);
        // Robolectric's WebView loads nothing, so the page's finished callback is called by hand.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        return view;
    }

    private static void page(AdView view, String message) {
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "about:blank", 1, ConsoleMessage.MessageLevel.LOG));
    }
}
