/*
 * Opens the MRGSMoreGames catalog screen through MRGService and checks the URL it loads. It then
 * checks how its WebViewClient treats links: web links stay in the view, and pipe-separated store
 * links open the store or, when the package is installed, launch it. The back key walks the web
 * history back while there is history, and otherwise does not go back. MRGService needs a context
 * from onStart before open can start the screen.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MRGSMoreGamesTest {

    @Test
    public void openShowsCatalogAndHandlesLinksAndBack() {
        Application app = RuntimeEnvironment.getApplication();
        MRGService.instance().onStart(Robolectric.buildActivity(Activity.class).setup().get());
        // The argument becomes the catalog parameter in the loaded URL.
        MRGSMoreGames.open(3);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MRGSMoreGames.class.getName(), started.getComponent().getClassName());

        MRGSMoreGames screen = Robolectric.buildActivity(MRGSMoreGames.class, started).setup().get();
        // Once created, the catalog screen becomes MRGService's context.
        assertEquals(screen, MRGService.instance().getContext());
        ShadowWebView web = shadowOf(screen.mWebView);
        String url = web.getLastLoadedUrl();
        String expected = "https://mrgs.my.com/pub/moregames/?app_id=25&catalog=3&platform=8&language=en&install=&t=";
        assertTrue(url, url.startsWith(expected));
        // The URL ends with a Unix timestamp, which must be within 5 seconds of MRGS.timeUnix.
        assertTrue(Math.abs(Long.parseLong(url.substring(expected.length())) - MRGS.timeUnix()) < 5);

        WebViewClient client = web.getWebViewClient();
        // A plain web link is loaded in the same view and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(screen.mWebView, "https://mrgs.my.com/game2"));
        assertEquals("https://mrgs.my.com/game2", web.getLastLoadedUrl());

        // The link's fields split on "|": the second is a package name and the third a store URL.
        // With the package absent, an ACTION_VIEW for the store URL is started.
        client.shouldOverrideUrlLoading(screen.mWebView, "x|com.other.game|market://details?id=com.other.game");
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.other.game", store.getDataString());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.other.game";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.other.game";
        // Installing the package and a launcher ResolveInfo for it makes a launch intent
        // resolvable.
        shadowOf(app.getPackageManager()).installPackage(installed);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other.game");
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.other.game";
        main.activityInfo.name = "com.other.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, main);
        client.shouldOverrideUrlLoading(screen.mWebView, "x|com.other.game|market://details?id=com.other.game");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // Now the same link launches the installed package instead of opening the store.
        assertEquals("com.other.game", opened.getPackage());

        web.pushEntryToHistory("https://mrgs.my.com/game2");
        web.pushEntryToHistory("https://mrgs.my.com/game3");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With two history entries the back key is consumed and goBack is called once.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(screen.mWebView.canGoBack());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no history left the back key does not call goBack again.
        assertEquals(1, web.getGoBackInvocations());
    }
}
