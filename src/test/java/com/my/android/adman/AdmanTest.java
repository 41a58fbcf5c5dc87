package com.my.android.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.android.adman.models.BannerModel;
import com.my.android.adman.resources.ShowcaseResources;
import com.my.android.adman.view.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdmanTest {
    static final String PAGE = "<html><body>ad page</body></html>";
    /**
     * One section, showcaseGames, with banners b1 and b2. html_wrapper is the page the view loads.
     */
    static final String DATA = "{\"html_wrapper\":\"" + PAGE + "\",\"showcaseGames\":{\"index\":0,"
            + "\"banners\":[{\"id\":\"b1\"},{\"id\":\"b2\"}]}}";

    Activity activity;
    Adman adman;
    AdView view;
    /**
     * Collects listener events in order. take empties it, so each assertion sees only the events
     * since the previous take.
     */
    Events events = new Events();

    @Before
    public void setUp() {
        Platform.serve();
        StandInServer.put(Platform.AD, "/mobile/7", DATA);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adman = new Adman(activity);
        activity.setContentView(adman);
        adman.setListener(events);
        AdmanParams params = new AdmanParams(7);
        params.addFormat("showcaseGames");
        adman.init(params);
        // init places the AdView first among Adman's children, and the expand test checks that it
        // returns to that place.
        view = (AdView) adman.getChildAt(0);
    }

    @After
    public void tearDown() {
        // ShowcaseResources holds its title statically, so a title set in one test would change
        // dialog headers in the next.
        ShowcaseResources.setTitle(null);
    }

    /** load() with the server's answer, the page then loaded by the web view. */
    private List<String> load() {
        adman.load();
        Platform.drain();
        List<String> urls = new ArrayList<String>();
        // The recorder only notes each URL, so the injected scripts are captured without running.
        WebView recorder = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                urls.add(url);
            }
        };
        // Calling the client's onPageFinished directly triggers the script injection the view
        // performs after its page loads.
        shadowOf(view).getWebViewClient().onPageFinished(recorder, "about:blank");
        return urls;
    }

    /** The page's script writing a message to its console. */
    private void js(String message) {
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "about:blank", 1, ConsoleMessage.MessageLevel.LOG));
    }

    private String lastJs() {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void initLoadReadyStartPauseResumeStopDestroy() {
        int before = StandInServer.requests(Platform.AD).size();
        List<String> urls = load();
        String query = null;
        for (StandInServer.Request r : Platform.requests(Platform.AD, before))
            if (r.path.equals("/mobile/7")) query = r.query;
        // The query must carry the formats from params, the JSON answer type and the OS name.
        assertTrue(query, query.contains("formats=showcaseGames") && query.contains("response_type=json")
                && query.contains("os=Android"));
        ShadowWebView.LoadData page = shadowOf(view).getLastLoadData();
        assertEquals(PAGE, page.data);
        assertEquals(2, urls.size());
        // First comes the library script, then the config call with the whole answer text inlined
        // as its argument.
        assertTrue(urls.get(0).startsWith("javascript:/*! jQuery v3"));
        assertEquals("javascript:configAdmanWithJSON(" + DATA + ")", urls.get(1));

        // onReady carries the banner count and the formats, which reach onLoadComplete as 5 and
        // [showcaseGames].
        js("adman://onReady,5,showcaseGames");
        // Before start, pause and resume still notify the listener, and the view stays invisible.
        adman.pause();
        adman.resume();
        // onInit and onStop are recorded before onLoadStart.
        assertEquals(Arrays.asList("onInit", "onStop", "onLoadStart", "onLoadComplete 5 [showcaseGames]",
                "onPause", "onResume"), events.take());
        assertEquals(View.INVISIBLE, view.getVisibility());

        // start shows the view and passes the format to the page. pause, resume and stop each
        // forward one admanHandler call, and stop hides the view again.
        adman.start("showcaseGames");
        assertEquals("javascript:admanHandler('start','showcaseGames')", lastJs());
        assertEquals(View.VISIBLE, view.getVisibility());
        adman.pause();
        assertEquals("javascript:admanHandler('pause')", lastJs());
        adman.resume();
        assertEquals("javascript:admanHandler('resume')", lastJs());
        // A second resume in a row still reports onResume.
        adman.resume();
        adman.stop();
        assertEquals("javascript:admanHandler('stop')", lastJs());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(Arrays.asList("onStart", "onPause", "onResume", "onResume", "onStop"), events.take());

        // destroy reports onStop and removes every child view; after it, start produces no event.
        adman.destroy();
        assertEquals(Arrays.asList("onStop"), events.take());
        assertEquals(0, adman.getChildCount());
        adman.start("showcaseGames");
        assertEquals(Arrays.asList(), events.take());
    }

    @Test
    public void pageCallsReachTheListener() {
        load();
        js("adman://onReady");
        adman.start("showcaseGames");
        // Drops the load and start events, so the list checked below holds only the page calls.
        events.take();
        int stats = StandInServer.requests(Platform.AD).size();
        // Arguments after the call name are split on commas: the first is the banner id and the
        // rest become the params array. requestSize,wide (a non-numeric size), onAdditionalAd and
        // the unknown name give no event.
        for (String call : new String[] {"onAdStart,b1,x", "onAdPause,b1", "onAdResume,b1", "onAdStop,b1",
                "onAdComplete,b1,x,y", "onAdError,b1,broken", "requestSize,320,50", "requestSize,wide,50",
                "requestFullscreen", "onHasNotification,showcaseGames,TRUE", "onAdClick,market://details?id=x",
                "sendStat,shown,3", "sendStats,https://ad.adman.example/stat?a,https://ad.adman.example/stat?b",
                "onAdditionalAd,3", "unknown", "onComplete", "onError,bad", "onCloseClick"})
            js("adman://" + call);
        // Calls without extra arguments give null params, and "TRUE" reads as true. onComplete and
        // onError are each followed by onStop, and onCloseClick reports onClose. The link from
        // onAdClick arrives as the first value with null as the second.
        assertEquals(Arrays.asList("onAdStart b1 [x]", "onAdPause b1 null", "onAdResume b1 null", "onAdStop b1 null",
                "onAdComplete b1 [x, y]", "onAdError b1 broken", "requestSize 320 50", "requestFullscreen",
                "onHasNotification showcaseGames true", "onAdClick market://details?id=x null", "onComplete",
                "onStop", "onError", "onStop", "onClose"), events.take());
        // The clicked link is also opened as an activity.
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        Platform.drain();
        List<String> queries = new ArrayList<String>();
        for (StandInServer.Request r : Platform.requests(Platform.AD, stats))
            if (r.path.equals("/stat")) queries.add(r.query);
        // sendStat puts the name and value into the query of /stat, and sendStats requests each
        // link it is given.
        assertTrue(queries.toString(), queries.containsAll(Arrays.asList("name=shown&value=3", "a", "b")));
        int reports = 0;
        // onAdError is also sent to the report server with the banner id.
        for (StandInServer.Request r : StandInServer.requests(Platform.REPORT))
            if (r.bodyText().contains("JS ad error: b1")) reports++;
        assertTrue(reports > 0);
    }

    @Test
    public void noAdStartWithBannersAndTimeout() {
        load();
        // After the page answers onNoAd, the following onReady,1 produces no onLoadComplete.
        js("adman://onNoAd");
        js("adman://onReady,1");
        assertEquals(Arrays.asList("onInit", "onStop", "onLoadStart", "onNoAd"), events.take());

        // Only banner ids present in the loaded data reach the page: b9 is dropped and b2 is sent.
        adman.start("showcaseGames", new BannerModel[] {new BannerModel("b9"), new BannerModel("b2")});
        assertEquals("javascript:admanHandler('start','showcaseGames','b2')", lastJs());
        // onNoAd during a start hides the view.
        js("adman://onNoAd");
        assertEquals(View.INVISIBLE, view.getVisibility());
        // When none of the given ids is known, start sends nothing to the page.
        adman.start("showcaseGames", new BannerModel[] {new BannerModel("b9")});
        assertEquals(Arrays.asList("onStart", "onNoAd", "onNoAd", "onStart"), events.take());
        adman.pause();
        // lastJs is still the earlier start, so neither the start with only b9 nor this pause
        // called the page.
        assertEquals("javascript:admanHandler('start','showcaseGames','b2')", lastJs());

        load();
        events.take();
        // The load waits 60 seconds for onReady. At 59 s nothing is reported; at 60 s onLoadError
        // is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(Arrays.asList(), events.take());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An onReady that arrives after the timeout adds no load event, yet start still works and
        // reports onStart.
        js("adman://onReady,1");
        adman.start("showcaseGames");
        assertEquals(Arrays.asList("onLoadError", "onStart"), events.take());
    }

    @Test
    public void expandOpensDialogAndCollapsePutsViewBack() {
        load();
        js("adman://onReady");
        adman.start("showcaseGames");
        // An extra child checks that collapse puts the AdView back at index 0 rather than at the
        // end.
        adman.addView(new View(activity));
        // A title set here wins over the label the page sends for the dialog header.
        ShowcaseResources.setTitle("Showcase");
        // onExpand moves the AdView into a LinearLayout in a dialog, with a TextView header as the
        // layout's first child.
        js("adman://onExpand,300,200,Label");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout layout = (LinearLayout) view.getParent();
        assertNotSame(adman, layout);
        assertEquals("Showcase", ((TextView) layout.getChildAt(0)).getText().toString());
        js("adman://onCollapse");
        // The collapse finishes on the main looper, so the looper is idled before the dialog and
        // view are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
        assertSame(view, adman.getChildAt(0));
        // A collapse requested by the page sends no call back to it; the last call is still the
        // start.
        assertEquals("javascript:admanHandler('start','showcaseGames')", lastJs());

        ShowcaseResources.setTitle(null);
        // With no width, no height and no title, the label alone fills the header.
        js("adman://onExpand,Label");
        dialog = ShadowDialog.getLatestDialog();
        layout = (LinearLayout) view.getParent();
        assertEquals("Label", ((TextView) layout.getChildAt(0)).getText().toString());
        // Closing the dialog from the app side puts the view back into Adman and tells the page
        // with admanHandler('collapse').
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(adman, view.getParent());
        assertEquals("javascript:admanHandler('collapse')", lastJs());
    }
}
