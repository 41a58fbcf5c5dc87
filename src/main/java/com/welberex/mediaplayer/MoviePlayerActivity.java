/*
 * Builds its layout in code, a full-screen SurfaceView under a subtitle line at the bottom, then
 * prepares a MediaPlayer on a slice of the pack's file descriptor. onResume starts playback and a
 * Handler task that refreshes the subtitle every 100 ms; onPause stops that task and pauses
 * playback, and onDestroy releases the player. The surface callbacks attach and detach the
 * display.
 */
package com.welberex.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welberex.AppData;

import java.util.ArrayList;

/**
 * Plays a movie stored in a pack file: the slice at "offset" with "size" bytes of the pack
 * "packName" (found by the pack files manager), at "volume", with the "subtitles" shown while their
 * time runs. Finishes when the movie ends or the player taps, which returns to the game.
 */
public class MoviePlayerActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {
	private static final String LOG_TAG = "MoviePlayerActivity";
	private static final int SUBTITLE_PERIOD_MS = 100;

	private MediaPlayer mPlayer;
	private TextView mSubtitle;
	private ArrayList<MoviesSubtitleItem> mSubtitles;
	private final Handler mHandler = new Handler();

	/**
	 * Runs on the main thread through mHandler and reposts itself, so it keeps running until
	 * onPause removes it.
	 */
	private final Runnable mShowSubtitle = new Runnable() {
		public void run() {
			int time = mPlayer.getCurrentPosition();
			String text = "";
			for (MoviesSubtitleItem item : mSubtitles) {
				// The first item whose window contains the time wins, and the end is exclusive:
				// for an item from 1000 to 2500, time 2499 shows it, while time 2500 clears the
				// text unless another item covers that moment.
				if (time >= item.mStartTime && time < item.mEndTime) {
					text = item.mText;
					break;
				}
			}
			mSubtitle.setText(text);
			mHandler.postDelayed(this, SUBTITLE_PERIOD_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mSubtitles = intent.getParcelableArrayListExtra("subtitles");
		if (mSubtitles == null)
			mSubtitles = new ArrayList<MoviesSubtitleItem>();

		FrameLayout root = new FrameLayout(this);
		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSubtitle = new TextView(this);
		mSubtitle.setTextColor(Color.WHITE);
		mSubtitle.setGravity(Gravity.CENTER);
		root.addView(mSubtitle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);

		String packName = intent.getStringExtra("packName");
		AssetFileDescriptor pack = AppData.GetPackFilesManager().GetAssetFileDescriptorByName(packName, true);
		if (pack == null) {
			Log.e(LOG_TAG, "No pack " + packName);
			finish();
			return;
		}
		try {
			MediaPlayer player = new MediaPlayer();
			// The slice starts at the pack's own offset inside its file plus the movie's offset
			// inside the pack. For a pack at 4096 and a movie at 100, playback reads from 4196.
			player.setDataSource(pack.getFileDescriptor(), pack.getStartOffset() + intent.getIntExtra("offset", 0), intent.getIntExtra("size", 0));
			float volume = intent.getFloatExtra("volume", 1.0f);
			player.setVolume(volume, volume);
			player.setOnCompletionListener(this);
			player.prepare();
			// Assigned only after prepare succeeds, so the lifecycle and surface methods, which
			// all check for null, never touch a half-built player.
			mPlayer = player;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can not play the movie of " + packName + ": " + e);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPlayer != null) {
			mPlayer.start();
			mHandler.post(mShowSubtitle);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The task is removed first so it stops reading the player's position before the player is
		// paused or later released.
		mHandler.removeCallbacks(mShowSubtitle);
		if (mPlayer != null && mPlayer.isPlaying())
			mPlayer.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every event, including the first touch down, is what makes the up
		// event arrive, so a single tap ends the movie.
		if (event.getAction() == MotionEvent.ACTION_UP)
			finish();
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mPlayer != null)
			mPlayer.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaching stops the player from drawing to a surface that no longer exists.
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}
}
