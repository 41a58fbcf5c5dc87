package com.welberex;

import android.os.Bundle;

/**
 * A callback object the engine hands to Java; InvokeMe passes the result bundle back to the engine.
 */
public class JNICallback {
	private final long mNativeHandle;

	public JNICallback(long nativeHandle) {
		mNativeHandle = nativeHandle;
	}

	public void InvokeMe(Bundle bundle) {
		nativeInvoke(mNativeHandle, bundle);
	}

	private native void nativeInvoke(long nativeHandle, Bundle bundle);
}
