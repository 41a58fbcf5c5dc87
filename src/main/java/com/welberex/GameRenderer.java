package com.welberex;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL thread's renderer: surface creation, size changes and each frame go to the GameView.
 */
public class GameRenderer implements GLSurfaceView.Renderer
{
	private final GameView mView;

	public GameRenderer(GameView view)
	{
		mView = view;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		mView.glSurfaceCreated(gl, config);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		mView.resizeGame(width, height);
	}

	public void onDrawFrame(GL10 gl)
	{
		mView.renderGame();
	}
}
