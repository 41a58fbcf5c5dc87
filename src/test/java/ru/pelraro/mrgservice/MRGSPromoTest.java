/*
 * Drives MRGSPromo.getPromo against StandInServer hosts and checks what reaches the delegate and
 * which click reports go out. Each promo() call clears the shared answer field, starts a load,
 * then polls until a delegate callback fills the field. The single test runs in a fixed order: it
 * loads a banner JSON, reports clicks on two banner ids, then checks empty or odd bodies, a 503
 * status and a lost network. MRGService is started with an activity before any promo call.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSPromoTest {
    private static final String PATH = "/mobile/PROMO_SLOT_ID";
    /**
     * Written by whichever delegate callback runs and read by await's polling. promo() sets it
     * back to null first, so an earlier answer cannot end the next wait.
     */
    private String answer;

    private final MRGSPromo.MRGSPromoDelegate delegate = new MRGSPromo.MRGSPromoDelegate() {
        public void loadDataSuccess(String data) { answer = "ok " + data; }
        public void loadDataFail(String error) { answer = "fail " + error; }
    };

    /**
     * Polls up to 600 times, 50 ms apart (about 30 s). Each round idles the main looper so
     * callbacks posted there can run. It fails on the final assert if done is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Looks through every request logged for the service host in this run and keeps those whose
     * query has the click action. Callers therefore compare against a count taken earlier.
     */
    private static Stream<StandInServer.Request> clicks() {
        return StandInServer.requests("mrgs.service.example").stream().filter(r -> r.query.contains("action=appBannerClick"));
    }

    private String promo() throws InterruptedException {
        answer = null;
        MRGSPromo.getPromo(delegate);
        await(() -> answer != null);
        return answer;
    }

    @Test
    public void promoLoadsMapsBannersAndQueuesClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        StandInServer.start();
        StandInServer.put("mrgs.service.example", "/mrgs/api.php", "ok");
        String json = "{\"sections\":[{\"all-apps\":{\"games\":[{\"bannerID\":101,\"mrgs_id\":\"m-101\"},"
                + "{\"bannerID\":102}]},\"slot-apps\":{\"apps\":[{\"bannerID\":\"202\"},{\"bannerID\":\"201\",\"mrgs_id\":\"m-201\"}]}}]}";
        StandInServer.put("ad.promo.example", PATH, json);

        // The delegate gets the response body exactly as served, with "ok " in front.
        assertEquals("ok " + json, promo());
        String query = StandInServer.requests("ad.promo.example").get(StandInServer.requests("ad.promo.example").size() - 1).query;
        // The promo request is expected to carry the app's package and the OS name in its query.
        assertTrue(query, query.contains("app=com.sellarix.epicforces") && query.contains("os=Android"));

        // Clicks already logged are counted first, so only reports made by the two calls below are
        // examined.
        long before = clicks().count();
        MRGSPromo.promoClick(102);
        MRGSPromo.promoClick(201);
        await(() -> clicks().count() > before);
        // Exactly one report is expected. Banner 102 has no mrgs_id. Banner 201 is matched by its
        // number even though its JSON bannerID is the string "201".
        assertEquals(List.of("MRGSAppId=m-201"), clicks().skip(before).map(r -> r.bodyText()).collect(Collectors.toList()));

        // Bodies with no banners in them still count as success and are passed on unchanged.
        for (String body : new String[] {"[]", "{}", "{\"sections\":[{}]}"}) {
            StandInServer.put("ad.promo.example", PATH, body);
            assertEquals("ok " + body, promo());
        }
        // Gives the promo path a 503 status, and the delegate is expected to receive the status
        // reason phrase.
        StandInServer.put("ad.promo.example", PATH + ".status", "503");
        try {
            assertEquals("fail Service Unavailable", promo());
        } finally {
            StandInServer.remove("ad.promo.example", PATH);
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network info, the load is expected to fail with the no-connection text.
        assertEquals("fail no internet connection", promo());
    }
}
