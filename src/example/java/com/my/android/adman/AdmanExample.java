/*
 * Shows a games showcase with Adman, from init to destroy, and prints every listener event.
 * StandInServer answers the ad request for pad 42 at the path RequestsFactory builds, /mobile/
 * followed by the pad id. After Platform.drain the page's load and its script messages are played
 * by hand, in the order ready, start, ad start, ad complete and complete. start is called only
 * after the ready message that names the format.
 */
package com.my.android.adman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ConsoleMessage;

import com.my.android.adman.view.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.server.StandInServer;

/**
 * An app showing a showcase of games with Adman: init, load, start, and the listener's events.
 * The ad server is the stand-in server; the ad page's script (which Robolectric's WebView does not
 * run) is played by its console messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmanExample {
    @Test
    public void showcaseOfGames() {
        Platform.serve();
        // Pad 42 here matches the AdmanParams(42) below, and banner game1 matches the ids in the
        // ad messages.
        StandInServer.put("ad.adman.example", "/mobile/42", "{\"html_wrapper\":\"<html><body>games</body></html>\","
                + "\"showcaseGames\":{\"banners\":[{\"id\":\"game1\",\"title\":\"A game\"}]}}");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Adman adman = new Adman(activity);
        // The Adman view is put in the activity's layout before init.
        activity.setContentView(adman);
        // The listener is set before init, so onInit and the load events are printed too.
        adman.setListener(new AdmanListener() {
            @Override public void onInit() { System.out.println("onInit"); }
            @Override public void onLoadStart() { System.out.println("onLoadStart"); }
            @Override public void onLoadComplete(int bannersCount, String[] formats) {
                System.out.println("onLoadComplete " + bannersCount + " " + Arrays.toString(formats));
            }
            @Override public void onLoadError() { System.out.println("onLoadError"); }
            @Override public void onNoAd() { System.out.println("onNoAd"); }
            @Override public void onStart() { System.out.println("onStart"); }
            @Override public void onAdStart(String id, String[] params) { System.out.println("onAdStart " + id); }
            @Override public void onAdComplete(String id, String[] params) { System.out.println("onAdComplete " + id); }
            @Override public void onComplete() { System.out.println("onComplete"); }
            @Override public void onStop() { System.out.println("onStop"); }
        });
        AdmanParams params = new AdmanParams(42);
        // Only this format is asked for; RequestsFactory puts it in the formats query parameter.
        params.addFormat(AdFormat.SHOWCASE_GAMES);
        adman.init(params);
        adman.load();
        Platform.drain(); // AdmanService sends the ad request; the data arrives and the page loads

        // The page is the Adman view's first child once the data has loaded.
        AdView view = (AdView) adman.getChildAt(0);
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        // Ready with one banner in the showcaseGames format; start depends on this message.
        page(view, "adman://onReady,1,showcaseGames");
        adman.start(AdFormat.SHOWCASE_GAMES);
        // The id sent with the start and complete messages is game1, the banner id in the
        // registered data.
        page(view, "adman://onAdStart,game1");
        page(view, "adman://onAdComplete,game1");
        page(view, "adman://onComplete");
        // Ends the view after the last event.
        adman.destroy();
    }

    private static void page(AdView view, String message) {
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "about:blank", 1, ConsoleMessage.MessageLevel.LOG));
    }
}
