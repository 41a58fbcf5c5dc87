package com.welberex;

import android.app.Application;

/**
 * The application base of the game; EpicForcesApplication adds its own start-up work.
 */
public class GameApp extends Application {
}
