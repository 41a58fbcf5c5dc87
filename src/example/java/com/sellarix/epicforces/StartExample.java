/*
 * Starts the game the way Android would and prints the view tree at each stage, numbered by step.
 * The GL thread is played by calling GameRenderer from a short-lived thread that the test joins,
 * with a GL10 proxy whose glGetString answers the extension list. ShadowEngine's latch holds
 * native init until the loading screen has been shown, and only then lets it finish and the game
 * layout appear. The main looper is driven by hand between stages, so each printout and screenshot
 * shows the state the preceding calls left behind.
 */
package com.sellarix.epicforces;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.welberex.AppData;
import com.welberex.GameRenderer;
import com.welberex.GameView;
import com.welberex.PackFilesManager;
import com.welberex.R;
import com.welberex.ShadowEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game as Android would, on a 1280x720 landscape screen: the application and the launcher activity, the
 * device's GL thread played through GameRenderer with a GL10 that offers ETC1 and PVRTC textures, the data check with
 * a small pack already in the data folder, the logos, the loading screen and the game layout. The engine is
 * Robolectric's no-op natives (ShadowEngine records them and keeps init busy until the example lets it end). Prints
 * what is on screen at each step and, with Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE, which has
 * native libraries for x86_64 only), saves a screenshot of each under target/start-example/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = ShadowEngine.class)
public class StartExample {
    /**
     * The answer to every glGetString call; it lists the ETC1 and PVRTC compression extensions.
     */
    private static final String EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc";

    /**
     * Set by the test and read by show, describe and backgroundName.
     */
    private EpicForcesActivity activity;
    /**
     * Counts show calls; it numbers the printed stages and the screenshot files, so the third
     * stage is 3.png.
     */
    private int step;

    @Test
    public void startTheGame() throws Exception {
        // Clears what ShadowEngine recorded earlier, so the printed calls are this run's only.
        ShadowEngine.reset();
        // A fresh latch with count 1 keeps native init busy until the countDown below.
        ShadowEngine.initDone = new CountDownLatch(1);
        // Auto-rotation is switched on before the activity is built, so the orientation it
        // requests is printed after that setting is applied.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        activity = Robolectric.buildActivity(EpicForcesActivity.class).setup().get();
        show("activity resumed, orientation " + activity.getRequestedOrientation());

        PackFilesManager packs = AppData.GetPackFilesManager();
        // The resolutions are set up before asking for destination names, since the names are
        // taken after this call.
        packs.SetUpAndCheckResolutions(activity);
        // One file per name in R.array.urls, written where PackFilesManager expects it, so the
        // data check finds the packs already present.
        for (String name : activity.getResources().getStringArray(R.array.urls))
            writePack(new File(packs.GetDestinationFileName(name)), name);
        System.out.println("game data made in " + packs.GetDataFolder());

        GameView view = activity.findViewById(R.id.GameView);
        GameRenderer renderer = new GameRenderer(view);
        // glGetString gives EXTENSIONS and every other method gives null, so only methods with an
        // object or void result can be called on it; a primitive result cannot be unboxed from
        // null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? EXTENSIONS : null);
        // Surface created, surface sized to 1280x720, then one frame, the order in which Android's
        // GL thread calls a renderer.
        onGlThread(() -> {
            renderer.onSurfaceCreated(gl, new EGLConfig() {});
            renderer.onSurfaceChanged(gl, 1280, 720);
            renderer.onDrawFrame(gl);
        });
        View gameLayout = activity.findViewById(R.id.GameLayout);
        // Runs main-looper tasks one at a time until the game layout is no longer visible, which
        // the data check's posted work brings about.
        while (gameLayout.getVisibility() == View.VISIBLE)
            shadowOf(Looper.getMainLooper()).runOneTask();
        System.out.println("textures " + packs.GetTexturesName() + ", platform " + packs.GetPlatformType()
                + ", resolution " + packs.GetResolution() + ", engine: " + ShadowEngine.calls);
        show("data ready, logos");
        shadowOf(Looper.getMainLooper()).idle();
        // Another frame after idling moves the logos on.
        onGlThread(() -> renderer.onDrawFrame(gl));
        show("logos over, game view shown for its GL surface");

        activity.launchLoadingScreen();
        // 0.4 is printed by describe as progress 40%.
        view.SetProgressValue(0.4);
        shadowOf(Looper.getMainLooper()).idle();
        show("loading screen, engine at 40%");

        // Lets native init end; the loop then waits at most 100 × 20 ms = 2 s for the view to
        // report it.
        ShadowEngine.initDone.countDown();
        for (int i = 0; i < 100 && !view.IsNativeInited(); i++)
            Thread.sleep(20);
        // Two frames after init lets the renderer act on the finished init before the logos stop.
        onGlThread(() -> renderer.onDrawFrame(gl));
        onGlThread(() -> renderer.onDrawFrame(gl));
        view.StopLogos(false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("engine: " + ShadowEngine.calls);
        show("game layout");
    }

    /**
     * Creates the missing folders first; the content is the text "pack " and the name.
     */
    private static void writePack(File file, String name) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "pack " + name);
    }

    /**
     * Runs the frame on its own thread named GLThread and waits for it, so the calls are off the
     * main thread and over before the next step.
     */
    private static void onGlThread(Runnable frame) throws InterruptedException {
        Thread gl = new Thread(frame, "GLThread");
        gl.start();
        gl.join();
    }

    private void show(String what) throws Exception {
        // Raised first, so the printed number and the screenshot's file name agree.
        step++;
        StringBuilder sb = new StringBuilder();
        ViewGroup root = activity.findViewById(android.R.id.content);
        describe(root, "", sb);
        System.out.println("== " + step + ". " + what + "\n" + sb);

        // Screenshots need Robolectric's native graphics; in any other mode only the tree is
        // printed.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE)
            return;
        // Drawing would start the logo's fade on the canvas's clock, so its start time is put back afterwards.
        View window = activity.getWindow().getDecorView();
        View logo = activity.findViewById(R.id.LogoLayoutInMain);
        // 0 when no animation is set; the value is written back only when there is one.
        long fadeStart = logo.getAnimation() == null ? 0 : logo.getAnimation().getStartTime();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The whole decor view is drawn into a bitmap of its own size.
        window.draw(new Canvas(bitmap));
        if (logo.getAnimation() != null)
            logo.getAnimation().setStartTime(fadeStart);
        File dir = new File("target/start-example");
        dir.mkdirs();
        File png = new File(dir, step + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + png);
    }

    private void describe(View v, String indent, StringBuilder sb) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // A view without an id starts with an empty name and any other with "#" and its number.
        String name = v.getId() == View.NO_ID ? "" : "#" + v.getId();
        try {
            // The resource entry name replaces that when there is one; NO_ID, or an id without an
            // entry, throws and keeps the first name.
            name = activity.getResources().getResourceEntryName(v.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
        }
        sb.append(indent).append(v.getClass().getSimpleName()).append(' ').append(name);
        // The game layout's background is left out of the printout.
        if (v.getBackground() != null && v.getId() != R.id.GameLayout)
            sb.append(" background ").append(backgroundName(v));
        if (v instanceof android.widget.ProgressBar)
            sb.append(" progress ").append(((android.widget.ProgressBar) v).getProgress()).append('%');
        sb.append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                describe(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
    }

    private String backgroundName(View v) {
        // A resource id above 0 means the drawable came from a resource; anything else is printed
        // as "colour".
        int res = shadowOf(v.getBackground()).getCreatedFromResId();
        return res > 0 ? activity.getResources().getResourceEntryName(res) : "colour";
    }
}
