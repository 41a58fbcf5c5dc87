/*
 * Builds a two-line view in code and fills it from the title and message extras. When a running
 * instance receives a new intent, its text replaces what is shown instead of another screen
 * opening.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Opened from a push notification: shows the title and message it is given.
 */
public class MRGSGCMActivity extends Activity {
	TextView mTitle;
	TextView mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout view = new LinearLayout(this);
		view.setOrientation(LinearLayout.VERTICAL);
		mTitle = new TextView(this);
		mMessage = new TextView(this);
		view.addView(mTitle);
		view.addView(mMessage);
		setContentView(view);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the newest notification, not the one that
		// created the activity.
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		// A missing extra gives null, which the TextView shows as empty text.
		mTitle.setText(intent.getStringExtra("MRGSNotificationTitle"));
		mMessage.setText(intent.getStringExtra("MRGSNotificationMessage"));
	}
}
