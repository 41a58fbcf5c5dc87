package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

/**
 * An app using the MRGS library: it passes its activity's start and stop on to MRGService, reads device and
 * application facts, loads the promo (from the stand-in server), keeps a table in SQLite, writes to the log
 * service, sends the queued items and opens the more-games screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGServiceExample {
    private String promo;

    @Test
    public void appUsingTheLibrary() throws Exception {
        StandInServer.start();
        StandInServer.put("mrgs.service.example", "/mrgs/api.php", "ok");
        StandInServer.put("ad.promo.example", "/mobile/PROMO_SLOT_ID",
                "{\"sections\":[{\"all-apps\":{\"games\":[{\"bannerID\":5,\"mrgs_id\":\"m-5\"}]},\"slot-apps\":{}}]}");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        System.out.println("app " + MRGSApplication.instance().getAppId() + " "
                + MRGSApplication.instance().getApplicationBundleDisplayName() + " on "
                + MRGSDevice.instance().getSystemName() + " " + MRGSDevice.instance().getSystemVersion()
                + ", device " + MRGSDevice.instance().getOpenUDID());

        MRGSPromo.getPromo(new MRGSPromo.MRGSPromoDelegate() {
            public void loadDataSuccess(String answer) { promo = answer; }
            public void loadDataFail(String error) { promo = "failed: " + error; }
        });
        for (int i = 0; i < 100 && promo == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("promo: " + promo);
        MRGSPromo.promoClick(5);

        String dir = "MRGService/Example/";
        MRGSFileManager.createDirs(MRGSFileManager.getWritableAppPath() + dir);
        MRGSSqlite db = MRGSSqlite.shredController(activity, dir, "scores.dat");
        db.createTable("scores", "CREATE TABLE if not exists 'scores' ( 'id' INTEGER PRIMARY KEY, 'name' TEXT, 'score' INTEGER );");
        MRGSMap score = new MRGSMap("name", "Commander");
        score.addObject("score", 1200);
        db.save("scores", score);
        System.out.println("scores: " + db.list("scores"));

        MRGSLogService.add("level 3 won", 3);
        System.out.println("items still queued after sending: " + MRGSTransferManager.send());

        MRGSMoreGames.open();
        System.out.println("opened " + shadowOf(activity.getApplication()).getNextStartedActivity());
        MRGService.instance().onStop(activity);
    }
}
