package com.welberex;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2 config with exactly the given colour sizes and at least the given depth
 * and stencil sizes.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int[] s_configAttribs2 =
	{
		EGL10.EGL_RED_SIZE, 4,
		EGL10.EGL_GREEN_SIZE, 4,
		EGL10.EGL_BLUE_SIZE, 4,
		EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
		EGL10.EGL_NONE
	};

	private int mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize;
	private int[] mValue = new int[1];

	public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
	{
		mRedSize = r;
		mGreenSize = g;
		mBlueSize = b;
		mAlphaSize = a;
		mDepthSize = depth;
		mStencilSize = stencil;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);
		int numConfigs = num_config[0];
		if (numConfigs <= 0)
			throw new IllegalArgumentException("No configs match configSpec");

		EGLConfig[] configs = new EGLConfig[numConfigs];
		egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
		for (EGLConfig config : configs)
		{
			int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
			int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
			if (depth < mDepthSize || stencil < mStencilSize)
				continue;
			if (findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize)
				return config;
		}
		return null;
	}

	private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
	{
		return egl.eglGetConfigAttrib(display, config, attribute, mValue) ? mValue[0] : 0;
	}
}
