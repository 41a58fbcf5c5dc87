/*
 * Shared setup for the game tests. It clears statics left by an earlier activity, launches the
 * activity and drains its main looper, and drives the renderer with a proxy GL. ShadowFeatures
 * decides which supported features Init stores, and reset returns it to the shipped list. loadGame
 * needs a launched activity: it writes every pack named in the urls array to the data folder, runs
 * one GL frame with surface creation, then steps the main looper until the game layout is hidden.
 */
package com.welberex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.sellarix.epicforces.EpicForcesActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Starts the game for the game tests: statics of an earlier run cleared, GL frames as the GL thread gives them. */
final class GameRun {
    /**
     * Given as the GL extension string; the game start test expects it to be reported as the pvr
     * texture type.
     */
    static final String PVRTC = "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc";

    /** The supported_features list the next activity starts with; null keeps the shipped one. */
    @Implements(SupportedFeaturesHelper.class)
    public static class ShadowFeatures {
        /**
         * Read when Init runs, so a test must set it before launch.
         */
        static String[] features;

        @Implementation
        public static void Init(Context context) throws Exception {
            set(SupportedFeaturesHelper.class, "mSupportedFeatures", features != null ? features
                    : context.getResources().getStringArray(R.array.supported_features));
        }
    }

    private GameRun() {}

    /**
     * Writes a field by reflection, private ones included. The target object is null, so only
     * static fields can be set.
     */
    static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Clears what a former activity left in statics and the engine record. */
    static void reset() throws Exception {
        set(AppData.class, "mPackFilesManager", null);
        set(NativeCallsReciever.class, "sm_instance", null);
        set(ResValuesManager.class, "mUrls", null);
        ShadowFeatures.features = null;
        ShadowEngine.reset();
    }

    static ActivityController<EpicForcesActivity> launch() throws Exception {
        ActivityController<EpicForcesActivity> c = Robolectric.buildActivity(EpicForcesActivity.class).setup();
        // Runs the tasks that setup posted, so launch returns an activity with no pending
        // main-thread work.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static GL10 gl(String extensions) {
        // Every glGetString returns the same string whatever name it is asked for. Any other call
        // returns null, so a GL method with a primitive result can't be called on this proxy.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? extensions : null);
    }

    /** One GL frame on a thread of its own, surface creation and size first when asked. */
    static void frame(GameView view, GL10 gl, boolean surfaceCreated) throws InterruptedException {
        GameRenderer renderer = new GameRenderer(view);
        Thread t = new Thread(() -> {
            if (surfaceCreated) {
                renderer.onSurfaceCreated(gl, new EGLConfig() {});
                // 1280 × 720 matches the screen qualifiers the tests run with.
                renderer.onSurfaceChanged(gl, 1280, 720);
            }
            renderer.onDrawFrame(gl);
        }, "GLThread");
        t.start();
        // Joining makes the frame's work finish before the caller goes on.
        t.join();
    }

    /** Game data in the data folder for the current screen, so the data check finds it ready. */
    static void packsInDataFolder(GameActivity activity) throws Exception {
        PackFilesManager packs = AppData.GetPackFilesManager();
        // Resolutions are set up first so the destination names resolve for the current screen.
        packs.SetUpAndCheckResolutions(activity);
        for (String name : activity.getResources().getStringArray(R.array.urls)) {
            File f = new File(packs.GetDestinationFileName(name));
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "pack " + name);
        }
    }

    /** GL ready with data present: the data check loads the game (native init started, logos shown). */
    static GameView loadGame(GameActivity activity) throws Exception {
        packsInDataFolder(activity);
        GameView view = activity.findViewById(R.id.GameView);
        frame(view, gl(PVRTC), true);
        // Task by task, so the logos' fade chain is not played to its end.
        View game = activity.findViewById(R.id.GameLayout);
        // Stops once the game layout leaves VISIBLE, or after 100 tasks at most.
        for (int i = 0; i < 100 && game.getVisibility() == View.VISIBLE; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        return view;
    }

    static void waitForInit(GameView view) throws InterruptedException {
        // Polls for at most 3000 × 10 ms, 30 s, and returns without failing if init never
        // finishes.
        for (int i = 0; i < 3000 && !view.IsNativeInited(); i++)
            Thread.sleep(10);
    }

    static Object get(Object o, String field) throws Exception {
        // The field is looked up on GameActivity, so it must be declared there, whatever subclass
        // o is.
        Field f = GameActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(o);
    }

    static boolean shown(GameActivity activity, int id) {
        // Checks only this view's own visibility flag, not whether a parent hides it.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
