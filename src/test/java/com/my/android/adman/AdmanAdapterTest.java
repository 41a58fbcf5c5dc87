/*
 * Checks that the shared AdmanAdapter parses slot 8's answer, reports errors, sends stats and
 * handles banner clicks. setUp resets the singleton, serves the ad JSON and the stat paths, and
 * records each listener call in updates. Each test then calls update and runs Platform.drain so
 * the queued requests reach the server. It then compares the requests made after a count it saved
 * earlier.
 */
package com.my.android.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.my.android.adman.models.BannerModel;
import com.my.android.adman.models.SectionModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdmanAdapterTest {
    /**
     * Every stat and tracking link points at AD under /s/, so paths(Platform.AD, before, "/s/")
     * picks out exactly the requests sent for banners.
     */
    static final String S = "https://ad.adman.example/s/";
    /**
     * Each part tests one parser rule. "other" has no banners. showcase repeats id "a", gives
     * "bad" a non-numeric width and lists its click stat twice. showcase2 has no index and names
     * its banner with bannerID.
     */
    static final String DATA = "{\"html_wrapper\":\"<p>\",\"other\":{\"index\":0},"
            + "\"standard_top\":{\"index\":2,\"banners\":[{\"id\":\"t\"}]},"
            + "\"showcase\":{\"index\":1,\"settings\":{\"title\":\"Apps\",\"icon_status\":[{\"value\":\"new\"}]},"
            + "\"banners\":[{\"id\":\"a\",\"bundle_id\":\"com.other.game\",\"trackingLink\":\"" + S + "track\","
            + "\"marketUrl\":\"market://details?id=com.other.game\",\"statistics\":[{\"type\":\"playbackStarted\","
            + "\"url\":\"" + S + "a-show\"},{\"type\":\"click\",\"url\":\"" + S + "a-click\"},{\"type\":\"click\","
            + "\"url\":\"" + S + "a-click\"}]},{\"id\":\"a\",\"title\":\"second\"},{\"id\":\"bad\",\"width\":\"wide\"}]},"
            + "\"showcase2\":{\"banners\":[{\"bannerID\":\"a\",\"statistics\":[{\"type\":\"click\",\"url\":\"" + S
            + "a2-click\"},{\"type\":\"like\",\"url\":\"" + S + "a2-like\"}]}]}}";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance gives one shared adapter whose state outlives a test, which is why setUp calls
     * destroy before init.
     */
    AdmanAdapter adapter = AdmanAdapter.getInstance();
    /**
     * Gets "update" for each onUpdate and the error text for each onError, in call order.
     */
    List<String> updates = new ArrayList<String>();
    /**
     * Slot 8 is why the data is served at /mobile/8. JUnit builds these fields again for each
     * test, so a format added in one test does not reach the next.
     */
    AdmanParams params = new AdmanParams(8);

    @Before
    public void setUp() {
        Platform.serve();
        // Every stat and tracking path the tests expect is given an answer with an empty body.
        for (String stat : new String[] {"a-show", "a-click", "a2-click", "a2-like", "track"})
            StandInServer.put(Platform.AD, "/s/" + stat, "");
        StandInServer.put(Platform.AD, "/mobile/8", DATA);
        // Without destroy, data loaded by an earlier test would answer the first update and no
        // /mobile/8 request would be made.
        adapter.destroy();
        adapter.init(app, params);
        adapter.setUpdateListener(new AdmanAdapter.UpdateListener() {
            @Override public void onUpdate() { updates.add("update"); }
            @Override public void onError(String error) { updates.add(error); }
        });
    }

    /**
     * since is a request count taken earlier, so only ad-data requests made after it are counted.
     */
    private int adRequests(int since) {
        int n = 0;
        for (StandInServer.Request r : Platform.requests(Platform.AD, since))
            if (r.path.equals("/mobile/8")) n++;
        return n;
    }

    private List<String> paths(String host, int since, String prefix) {
        List<String> out = new ArrayList<String>();
        for (StandInServer.Request r : Platform.requests(host, since))
            if (r.path.startsWith(prefix)) out.add(r.path);
        return out;
    }

    @Test
    public void updateParsesSectionsAndSendsBannerStats() {
        int before = StandInServer.requests(Platform.AD).size();
        int reports = StandInServer.requests(Platform.REPORT).size();
        // The first update fetches from the server. After drain, the second is answered from the
        // loaded data, so both fire onUpdate but only one /mobile/8 request is made.
        adapter.update();
        Platform.drain();
        adapter.update();
        assertEquals(Arrays.asList("update", "update"), updates);
        assertEquals(1, adRequests(before));
        assertEquals(DATA, adapter.getData());

        List<String> order = new ArrayList<String>();
        for (SectionModel section : adapter.getSections()) order.add(section.getType());
        // Sections are ordered by index, showcase (1) before standard_top (2), and showcase2,
        // which has no index, comes last. "other" has index 0 but no banners and is left out.
        assertEquals(Arrays.asList("showcase", "standard_top", "showcase2"), order);
        SectionModel showcase = adapter.getSection("showcase");
        assertEquals("Apps", showcase.getTitle());
        assertEquals("new", showcase.getIconStatuses().get(0).getValue());
        // Of the two banners with id "a" the first is kept, so the duplicate's title "second"
        // never shows.
        assertNull(showcase.getBanner("a").getTitle());
        // The banner whose width cannot be read is dropped and reported with its id and the field
        // name.
        assertNull(showcase.getBanner("bad"));
        assertTrue(Platform.requests(Platform.REPORT, reports).get(0).bodyText()
                .contains("Banner parse error bannerID:bad field:width"));

        before = StandInServer.requests(Platform.AD).size();
        // Each handler sends one stat type for one banner. The show sends a-show, and the click
        // sends a-click once though it is listed twice, and not showcase2's a2-click. The like is
        // found under showcase2's bannerID "a"; a like with no ids sends nothing.
        adapter.adShowsHandler("a");
        adapter.adClickHandler("a", "showcase");
        adapter.eventHandler("like", new String[] {"a"});
        adapter.eventHandler("like", new String[0]);
        Platform.drain();
        // The set checks which paths were hit, and the size check below that none was hit twice.
        assertEquals(new HashSet<String>(Arrays.asList("/s/a-show", "/s/a-click", "/s/a2-like")),
                new HashSet<String>(paths(Platform.AD, before, "/s/")));
        assertEquals(3, paths(Platform.AD, before, "/s/").size());
    }

    @Test
    public void failedEmptyAndForeignAnswersAreReported() {
        int before = StandInServer.requests(Platform.AD).size();
        int reports = StandInServer.requests(Platform.REPORT).size();
        // A ".status" entry makes the server answer that path with 500, which the listener
        // receives as "HTTP 500".
        StandInServer.put(Platform.AD, "/mobile/8.status", "500");
        adapter.update(true);
        Platform.drain();
        // A failed ad request is made twice in all, a first try and one repeat.
        assertEquals(2, adRequests(before));
        // Removing the path also drops its 500 status, as the next error, "Empty response", shows.
        StandInServer.remove(Platform.AD, "/mobile/8");
        // A body of only whitespace counts as empty.
        StandInServer.put(Platform.AD, "/mobile/8", " \n");
        adapter.update(true);
        Platform.drain();
        // Text that is not JSON gives the third onError and a "Convert to JSON error" report, and
        // no data is kept.
        StandInServer.put(Platform.AD, "/mobile/8", "no ads today");
        adapter.update(true);
        Platform.drain();
        assertEquals("HTTP 500", updates.get(0));
        assertEquals("Empty response", updates.get(1));
        assertEquals(3, updates.size());
        assertFalse(adapter.hasData());
        assertTrue(Platform.requests(Platform.REPORT, reports).get(0).bodyText().contains("Convert to JSON error"));

        params.addFormat("showcase2");
        // & is escaped first so the entities added after it are not escaped twice. To get the data
        // back, the adapter must pull the JSON out of the pre block and decode the entities.
        StandInServer.put(Platform.AD, "/mobile/8", "<html><body><pre>"
                + DATA.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "</pre></body></html>");
        adapter.update(true);
        Platform.drain();
        assertEquals("update", updates.get(3));
        // With showcase2 as the only format, only that section is kept, though the answer holds
        // the others too.
        assertEquals(1, adapter.getSections().size());
        assertEquals("showcase2", adapter.getSections().get(0).getType());
        assertEquals("<p>", adapter.getDB().getHtml());
    }

    @Test
    public void clickOpensInstalledAppOrStoreLink() {
        adapter.update(true);
        Platform.drain();
        BannerModel banner = adapter.getSection("showcase").getBanner("a");
        int before = StandInServer.requests(Platform.AD).size();
        // With a market link, the click opens that link; once the link is emptied, it opens the
        // tracking link instead.
        adapter.handlerClick(banner);
        assertEquals("market://details?id=com.other.game", shadowOf(app).getNextStartedActivity().getDataString());
        banner.setMarketLink("");
        adapter.handlerClick(banner);
        assertEquals(S + "track", shadowOf(app).getNextStartedActivity().getDataString());

        // Once the package has a resolvable launcher activity, a click starts that app instead of
        // opening a link.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.other.game";
        info.activityInfo.name = "com.other.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        adapter.handlerClick(banner);
        assertEquals("com.other.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        Platform.drain();
        // Every click sends a-click. /s/track appears once, after the third a-click, so only the
        // click that launched the installed app requested the tracking link; the second click
        // opened it as a page.
        assertEquals(Arrays.asList("/s/a-click", "/s/a-click", "/s/a-click", "/s/track"), paths(Platform.AD, before, "/s/"));
    }
}
