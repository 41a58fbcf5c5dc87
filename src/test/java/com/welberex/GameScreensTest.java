/*
 * Checks the screens shown around the game: the logo that appears once the data check loads the
 * game, the loading screen with its progress bar, and the rate dialog whose answers go to the
 * engine. Each test clears earlier statics, launches the activity and, where logos matter, loads
 * the game through GameRun. idle runs the posted tasks and moves the clock through their delays,
 * so the tests can measure fade times in uptime.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.sellarix.epicforces.EpicForcesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

/** The logos and loading screen, and the rate dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {ShadowEngine.class, GameRun.ShadowFeatures.class})
public class GameScreensTest {
    @Before
    public void setUp() throws Exception {
        GameRun.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoFadesInHoldsAndOutThenTheGameShows() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameRun.loadGame(a);
        View logo = a.findViewById(R.id.LogoLayoutInMain);
        assertTrue(GameRun.shown(a, R.id.LogoLayoutInMain));
        assertEquals(R.drawable.logo_welberex, shadowOf(logo.getBackground()).getCreatedFromResId());

        long start = SystemClock.uptimeMillis();
        // Idling plays the whole fade in, hold and fade out, which moves uptime by at least 3000
        // ms.
        idle();
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertTrue(GameRun.shown(a, R.id.GameLayout));
        assertFalse(GameRun.shown(a, R.id.LogoLayoutInMain));
        assertFalse(GameRun.shown(a, R.id.BlackBackground));
    }

    @Test
    public void tapSkipsTheLogo() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameRun.loadGame(a);
        long start = SystemClock.uptimeMillis();
        // A true result means the logo layout took the touch.
        assertTrue(a.findViewById(R.id.LogoLayoutInMain).dispatchTouchEvent(
                MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        idle();
        // The tap ends the chain before the full 3000 ms.
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
        assertTrue(GameRun.shown(a, R.id.GameLayout));
        assertFalse(GameRun.shown(a, R.id.LogoLayoutInMain));
    }

    @Test
    public void loadingScreenShowsProgressUntilStopLogos() throws Exception {
        // A fresh latch for this test. The finally block counts it down so nothing waiting on it
        // stays blocked after the test.
        ShadowEngine.initDone = new CountDownLatch(1);
        try {
            EpicForcesActivity a = GameRun.launch().get();
            GameView view = GameRun.loadGame(a);
            idle();
            a.launchLoadingScreen();
            View black = a.findViewById(R.id.BlackBackground);
            ProgressBar progress = a.findViewById(R.id.LogoProgressBarInMain);
            assertTrue(black.isShown());
            assertEquals(R.drawable.load_game, shadowOf(black.getBackground()).getCreatedFromResId());
            assertTrue(progress.isShown());

            // 0.375 shows as 37 on the bar, truncated rather than rounded up to 38.
            view.SetProgressValue(0.375);
            idle();
            assertEquals(37, progress.getProgress());
            view.StopLogos(false);
            idle();
            assertTrue(GameRun.shown(a, R.id.GameLayout));
            assertFalse(GameRun.shown(a, R.id.BlackBackground));
        } finally {
            ShadowEngine.initDone.countDown();
        }
    }

    @Test
    public void stopLogosBeforeTheLoadingScreenGoesStraightToTheGame() throws Exception {
        ShadowEngine.initDone = new CountDownLatch(1);
        try {
            EpicForcesActivity a = GameRun.launch().get();
            GameView view = GameRun.loadGame(a);
            idle();
            // StopLogos comes first here, so the later progress value and loading screen change
            // nothing: the bar stays at 0 and the game layout stays visible.
            view.StopLogos(false);
            view.SetProgressValue(0.5);
            idle();
            a.launchLoadingScreen();
            assertTrue(GameRun.shown(a, R.id.GameLayout));
            assertFalse(GameRun.shown(a, R.id.BlackBackground));
            assertEquals(0, ((ProgressBar) a.findViewById(R.id.LogoProgressBarInMain)).getProgress());
        } finally {
            ShadowEngine.initDone.countDown();
        }
    }

    private AlertDialog rateDialog(GameView view) {
        view.ShowToRatingRequest(true);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rateAnswersReachTheEngineAndYesOpensTheStore() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameView view = a.findViewById(R.id.GameView);
        // The engine receives each answer as its index in this order: 0 for the positive button, 1
        // for the negative, 2 for the neutral.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = rateDialog(view);
            assertEquals(a.getString(R.string.rate_me_text_google_play), shadowOf(dialog).getMessage().toString());
            // A new dialog is shown on each pass, and the answer lands in ShadowEngine.calls at
            // that pass's index.
            dialog.getButton(buttons[i]).performClick();
            idle();
            assertEquals("rated " + i, ShadowEngine.calls.get(i));
            assertFalse(dialog.isShowing());
        }
        // Only the positive answer started an activity, the store page; the other two answers
        // started nothing.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=com.sellarix.epicforces", store.getDataString());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // With false there is no dialog: the store page opens at once.
        view.ShowToRatingRequest(false);
        idle();
        assertEquals("market://details?id=com.sellarix.epicforces", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonVersionAsksForTheAmazonStore() throws Exception {
        // amazon_version is the only feature, so the dialog text and the store link are the Amazon
        // ones.
        GameRun.ShadowFeatures.features = new String[] {"amazon_version"};
        EpicForcesActivity a = GameRun.launch().get();
        AlertDialog dialog = rateDialog(a.findViewById(R.id.GameView));
        assertEquals(a.getString(R.string.rate_me_text_amazon_store), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.sellarix.epicforces",
                shadowOf(a).getNextStartedActivity().getDataString());
    }
}
