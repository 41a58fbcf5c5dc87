/*
 * Tests which lifecycle events, touches, keys, text edits and quit requests reach the native
 * engine, read from ShadowEngine.calls. runningGame brings a game through loading, native init and
 * one GL frame, then clears the record, so each test sees only the calls it causes. Before init,
 * the lifecycle reaches only the music. After init, every event is forwarded in order.
 * ShadowSilentQuit replaces the resource lookup so that quitting skips the confirmation dialog.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sellarix.epicforces.EpicForcesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

/** The engine lifecycle and input. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {ShadowEngine.class, GameRun.ShadowFeatures.class})
public class EngineLifecycleTest {
    /** SilentQuit switched on. */
    @Implements(ResValuesManager.class)
    public static class ShadowSilentQuit {
        /**
         * Replaces ResValuesManager's boolean lookup. Only "SilentQuit" reads true, and every
         * other boolean setting reads false.
         */
        @Implementation
        public static boolean getBoolValue(Context context, String paramId) {
            return paramId.equals("SilentQuit");
        }
    }

    @Before
    public void setUp() throws Exception {
        GameRun.reset();
        // Clears kill records so that wasKilled reflects only the current test.
        ShadowProcess.clearKilledProcesses();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where the game posts its dialogs and view
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started, data loaded, native init over and GL initialised by the next frame; the record cleared. */
    private static GameView runningGame(EpicForcesActivity a) throws Exception {
        GameView view = GameRun.loadGame(a);
        GameRun.waitForInit(view);
        GameRun.frame(view, GameRun.gl(GameRun.PVRTC), false);
        idle();
        // Cleared last, so init and frame calls do not appear in a test's assertions.
        ShadowEngine.calls.clear();
        return view;
    }

    @Test
    public void lifecycleReachesTheEngineOnlyAfterInit() throws Exception {
        ActivityController<EpicForcesActivity> c = GameRun.launch();
        EpicForcesActivity a = c.get();
        c.pause().stop().restart().resume();
        a.onWindowFocusChanged(false);
        // Of a whole pause-to-resume cycle plus focus loss, only pauseMusic reaches the engine
        // before init.
        assertEquals(List.of("pauseMusic"), ShadowEngine.calls);

        ShadowEngine.calls.clear();
        GameView view = GameRun.loadGame(a);
        // The screen is kept on as soon as loading starts.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        GameRun.waitForInit(view);
        view.StartNativeInit();
        // A second StartNativeInit after init adds no engine call.
        GameRun.waitForInit(view);
        assertEquals(1, ShadowEngine.calls.size());
        // The init ran on a thread other than one named "main".
        assertFalse(ShadowEngine.calls.get(0).endsWith(" main"));

        ShadowEngine.calls.clear();
        c.pause().stop().restart().resume();
        a.onWindowFocusChanged(true);
        // After init, each lifecycle step and focus gain is forwarded in the order it happened.
        assertEquals(List.of("pause", "stop", "start", "resume", "resumeMusic", "focus true"), ShadowEngine.calls);
    }

    @Test
    public void touchesWithSeveralPointersAndKeys() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameView view = runningGame(a);

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 30;
        at[1].y = 40;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Pointer index 1 goes into the action's index bits, giving a second-finger down.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Each record reads "touch action x,y pointerId". A down or second-finger down records
        // action 0 for that pointer only. A move records action 2 for every pointer. An up records
        // action 1, and clearTouches follows.
        assertEquals(Arrays.asList("touch 0 10,20 0", "touch 0 30,40 1", "touch 2 10,20 0", "touch 2 30,40 1",
                "touch 1 10,20 0", "clearTouches"), ShadowEngine.calls);

        ShadowEngine.calls.clear();
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Volume keys are handled by the activity itself. They raise the music stream from 5 to 6
        // and never reach the engine.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // Back is forwarded as a down (0) and an up (1) of key code 4, KEYCODE_BACK, and it does
        // not finish the activity.
        assertEquals(List.of("key 0 4", "key 1 4"), ShadowEngine.calls);
        assertFalse(a.isFinishing());
    }

    @Test
    public void editFieldForwardsTextOnlyWhileShownAndSoftKeyboard() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameView view = runningGame(a);
        EditText edit = a.findViewById(R.id.EditText);

        edit.setText("hidden");
        GameRun.frame(view, GameRun.gl(GameRun.PVRTC), false);
        view.showEditText();
        idle();
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Showing the field empties it, so text typed while it was hidden is lost.
        assertEquals("", edit.getText().toString());
        edit.setText("Hero");
        GameRun.frame(view, GameRun.gl(GameRun.PVRTC), false);
        view.hideEditText();
        idle();
        assertEquals(View.GONE, edit.getVisibility());
        // The text is sent to the engine only when the field is hidden after being shown.
        assertTrue(ShadowEngine.calls.contains("text Hero"));
        assertFalse(ShadowEngine.calls.contains("text hidden"));

        view.ShowSoftKeyboard(true);
        assertTrue(view.onCheckIsTextEditor());
        // An input connection exists only while the soft keyboard is requested.
        assertNotNull(view.onCreateInputConnection(new EditorInfo()));
        view.ShowSoftKeyboard(false);
        assertNull(view.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void quitAsksFirstThenDestroysTheEngine() throws Exception {
        EpicForcesActivity a = GameRun.launch().get();
        GameView view = runningGame(a);
        view.terminateGame();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.confirm_message), shadowOf(dialog).getMessage().toString());
        // Declining the confirmation leaves the game running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());

        view.terminateGame();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Confirming destroys the engine once and kills the process.
        assertEquals(List.of("destroy"), ShadowEngine.calls);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    @Config(shadows = ShadowSilentQuit.class)
    public void silentQuitAndDestroyBeforeInit() throws Exception {
        ActivityController<EpicForcesActivity> c = GameRun.launch();
        // With SilentQuit set, quitting finishes at once and shows no dialog.
        c.get().terminateGame();
        idle();
        assertTrue(c.get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        c.pause().stop().destroy();
        assertTrue(ShadowEngine.calls.isEmpty());
        // Destroying an activity whose engine never started sends no engine call and leaves the
        // process alive.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
