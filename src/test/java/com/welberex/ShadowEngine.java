/*
 * Replaces GameView's native engine methods with recorders. Each call appends a short text line to
 * the shared calls list, so a test can assert the exact order in which the view drove the engine.
 * The list and the latch are static, so they outlive any one view and must be cleared with reset
 * before each test. nativeInit also blocks on initDone, which lets a test keep the caller waiting
 * until it counts the latch down.
 */
package com.welberex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Test shadow of GameView's engine calls: records each native call GameView makes, in order. A test
 * may hold native init back (as a loading engine does) until it counts initDone down.
 */
@Implements(GameView.class)
public class ShadowEngine extends ShadowGLSurfaceView {
    /**
     * A copy-on-write list lets a view's thread append while the test thread reads or iterates,
     * without a ConcurrentModificationException. Entries are plain text in the form "resize WxH
     * RWxRH".
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * This field is volatile because nativeInit reads it on whichever thread calls it. A count of
     * zero makes await return at once, so init is held back only when a test installs a latch with
     * a positive count before init runs.
     */
    public static volatile CountDownLatch initDone = new CountDownLatch(0);

    /**
     * A fresh zero-count latch does not release a thread already waiting on the old one. If
     * nativeInit may still be blocked, count the old latch down first.
     */
    public static void reset() {
        calls.clear();
        initDone = new CountDownLatch(0);
    }

    @Implementation
    protected void nativeInit(String locale, String dataPath, String userDataPath, int platform,
            int textureCompressionType, String glExtensions, String uniqueId, String[] supportedFeatures) {
        // The thread name is recorded so a test can check which thread ran init. Of init's
        // arguments, only locale, platform and compression type are kept.
        calls.add("init " + locale + " " + platform + " " + textureCompressionType + " " + Thread.currentThread().getName());
        try {
            // The call is recorded before this wait, so a test can see init begin while the rest
            // of startup is still held back.
            initDone.await();
        } catch (InterruptedException e) {
            // An interrupt is turned into an unchecked exception because the shadowed signature
            // declares no checked ones.
            throw new IllegalStateException(e);
        }
    }

    @Implementation protected void nativeInitGL() { calls.add("initGL"); }
    /**
     * Every shadowed method that returns int returns 0, so the view always sees the same result.
     */
    @Implementation protected int nativeResize(int w, int h, int rw, int rh) { calls.add("resize " + w + "x" + h + " " + rw + "x" + rh); return 0; }
    @Implementation protected void nativeUpdate() { calls.add("update"); }
    @Implementation protected void nativeStandBy() { calls.add("standBy"); }
    @Implementation protected void nativeOnTextEdited(String text) { calls.add("text " + text); }
    /**
     * Coordinates are truncated by the int cast, so x = 10.9 is recorded as 10.
     */
    @Implementation protected void nativeOnTouchEvent(int e, float x, float y, int id) { calls.add("touch " + e + " " + (int) x + "," + (int) y + " " + id); }
    @Implementation protected void nativeClearTouchTracks() { calls.add("clearTouches"); }
    @Implementation protected int nativeOnPause() { calls.add("pause"); return 0; }
    @Implementation protected int nativeOnResume() { calls.add("resume"); return 0; }
    @Implementation protected void nativeOnStart() { calls.add("start"); }
    @Implementation protected void nativeOnStop() { calls.add("stop"); }
    @Implementation protected int nativeOnFocusChanged(boolean f) { calls.add("focus " + f); return 0; }
    @Implementation protected void nativeOnPauseMusic() { calls.add("pauseMusic"); }
    @Implementation protected void nativeOnResumeMusic() { calls.add("resumeMusic"); }
    /**
     * The third argument, c, is not recorded, so two key events differing only in c produce the
     * same line.
     */
    @Implementation protected void nativeOnKeyEvent(int action, int keyCode, int c) { calls.add("key " + action + " " + keyCode); }
    @Implementation protected void nativeOnRated(int result) { calls.add("rated " + result); }
    @Implementation protected int nativeOnDestroy() { calls.add("destroy"); return 0; }
    @Implementation protected void nativeContextLost() { calls.add("contextLost"); }
}
