package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.ConsoleMessage;

import com.my.android.adman.Adman;
import com.my.android.adman.Platform;
import com.my.android.adman.resources.ShowcaseResources;
import com.my.android.adman.view.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSAdmanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Delegate callbacks in the order they arrived, checked as one list.
     */
    private final List<String> told = new ArrayList<>();
    private final MRGSAdman.Delegate delegate = new MRGSAdman.Delegate() {
        public void onLoadComplete(boolean notification) { told.add("load " + notification); }
        public void onViewComplete() { told.add("complete"); }
    };

    @After
    public void tearDown() {
        // The showcase title is static; resetting it keeps the next test's null-title check
        // independent of this one.
        ShowcaseResources.setTitle(null);
    }

    /** The ad page of the running Adman, loaded once the service has fetched the data. */
    private static AdView loadedPage(MRGSAdman sdk) throws Exception {
        Platform.drain();
        Field field = MRGSAdman.class.getDeclaredField("_adman");
        field.setAccessible(true);
        // The AdView is the Adman's first child, and the private _adman field is read through
        // reflection.
        AdView view = (AdView) ((Adman) field.get(sdk)).getChildAt(0);
        // Simulating onPageFinished makes the page count as loaded before the test sends it
        // messages.
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        return view;
    }

    private static void page(AdView view, String message) {
        shadowOf(view).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "about:blank", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void showcaseRunsWithTheServiceAndTellsTheDelegate() throws Exception {
        Platform.serve();
        StandInServer.put(Platform.AD, "/mobile/4567",
                "{\"html_wrapper\":\"<html>games</html>\",\"showcaseGames\":{\"banners\":[{\"id\":\"g1\"}]}}");
        int before = StandInServer.requests(Platform.AD).size();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.instance().onStart(activity);
        MRGSAdman sdk = (MRGSAdman) MRGService.instance()._extSDKs.get(0);
        MRGService.instance().setAdmanDelegateAndName(delegate, "More games");
        assertEquals("More games", ShowcaseResources.getTitle());

        AdView view = loadedPage(sdk);
        // Only requests made after "before" are checked, and one of them must ask for the
        // showcaseGames format.
        assertTrue(Platform.requests(Platform.AD, before).stream()
                .anyMatch(r -> r.path.equals("/mobile/4567") && r.query.contains("formats=showcaseGames")));
        // The first onReady reports 0 and the second, after the reload, reports 2. Only one "load
        // true" reaches the delegate, so the first message produced no load callback.
        page(view, "adman://onReady,0,showcaseGames");
        MRGService.instance().reloadAdman();
        view = loadedPage(sdk);
        page(view, "adman://onReady,2,showcaseGames");
        MRGService.instance().showAdman();
        // Showing the ad runs a javascript start call on the page for the showcaseGames format.
        assertEquals("javascript:admanHandler('start','showcaseGames')", shadowOf(view).getLastLoadedUrl());
        page(view, "adman://onComplete");
        assertEquals(List.of("load true", "complete"), told);

        MRGService.instance().setAdmanTitle("Games");
        assertEquals("Games", ShowcaseResources.getTitle());
        MRGService.instance().showAdman();
        MRGService.instance().onStop(activity);
        // Stopping the service runs a javascript stop call on the page, after the earlier show.
        assertEquals("javascript:admanHandler('stop')", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void withoutSlotIdNothingStarts() {
        // Removing the slotId metadata makes init proceed without a slot.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("MRGSAdman.slotId");
        MRGSAdman sdk = new MRGSAdman();
        sdk.init(Robolectric.buildActivity(Activity.class).setup().get());
        sdk.setDelegateAndName(delegate, "More games");
        sdk.reload();
        sdk.startShow();
        // The SDK still reports itself enabled, yet no title is set and no service was started.
        assertTrue(sdk.isEnable());
        assertNull(ShowcaseResources.getTitle());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
