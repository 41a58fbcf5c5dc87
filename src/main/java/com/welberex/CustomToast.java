package com.welberex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast shown for the given number of seconds; hide() takes it away early.
 */
public class CustomToast {
	private final Toast mToast;
	private final long mTimeMs;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mHideTask = new Runnable() {
		public void run() {
			mToast.cancel();
		}
	};

	private CustomToast(Toast toast, long timeMs) {
		mToast = toast;
		mTimeMs = timeMs;
	}

	public static CustomToast makeToast(Context context, String message, float time) {
		return new CustomToast(Toast.makeText(context, message, Toast.LENGTH_LONG), (long) (time * 1000));
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		mToast.setGravity(gravity, xOffset, yOffset);
	}

	public void show() {
		mToast.show();
		mHandler.postDelayed(mHideTask, mTimeMs);
	}

	public void hide() {
		mHandler.removeCallbacks(mHideTask);
		mToast.cancel();
	}
}
