/*
 * Tests PushwooshHandler on a plain activity: registration errors passed in the launch intent,
 * toasts for incoming push messages while the handler is resumed, and revenue tags built from
 * purchase price strings. setUp replaces the AsyncTask executor with mSends::add, so tag sends
 * stay queued until runSends runs them and the test controls when each send happens.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.arellomobile.android.push.PushManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushwooshHandlerTest {
	private final List<Runnable> mSends = new ArrayList<>();
	private Activity mActivity;
	private PushwooshHandler mHandler;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(mSends::add);
	}

	private void create(Intent intent) {
		mActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		mHandler = new PushwooshHandler(mActivity, "APP-1", "sender-1");
		// Called as an activity would call it, with no saved state; idling lets the handler finish
		// what it posts during start-up.
		mHandler.onCreate(null);
		ShadowLooper.idleMainLooper();
	}

	private List<String> messages() {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushwooshHandler"))
			out.add(item.msg);
		return out;
	}

	private void push(String json) {
		mActivity.sendBroadcast(new Intent(mActivity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
				.putExtra("pw_data_json_string", json));
		ShadowLooper.idleMainLooper();
	}

	private List<Object> sentRevenue() {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> tags : PushManager.getSentTags(mActivity))
			out.add(((Map<?, ?>) tags.get("REVENUE")).get("value"));
		return out;
	}

	private void runSends() {
		// Loops until empty, since a finished send can queue the next one.
		while (!mSends.isEmpty())
			mSends.remove(0).run();
	}

	@Test
	public void registrationErrorFromActivityIntentIsReportedAndCleared() {
		create(new Intent().putExtra("REGISTER_ERROR_EVENT", "x"));
		assertTrue(messages().contains("Pushwoosh message: registering error"));
		assertFalse(mActivity.getIntent().hasExtra("REGISTER_ERROR_EVENT"));
	}

	@Test
	public void messageWithTitleShowsToastWhileResumed() {
		create(new Intent());
		push("{\"title\":\"Bonus waits\"}");
		assertEquals("Bonus waits", ShadowToast.getTextOfLatestToast());

		// A message without a title or that is not JSON shows no toast, so the count stays 1.
		push("{\"text\":\"no title\"}");
		push("not json");
		assertEquals(1, ShadowToast.shownToastCount());

		mHandler.onPause();
		push("{\"title\":\"paused\"}");
		// Messages arriving while paused show nothing.
		assertEquals(1, ShadowToast.shownToastCount());
		mHandler.onResume();
		push("{\"title\":\"resumed\"}");
		assertEquals("resumed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void revenueTagsQueuedDuringSendAndSentTogether() {
		create(new Intent());
		mHandler.ReportPurchaseInfo("$2.50");
		mHandler.ReportPurchaseInfo("1.00 USD");
		mHandler.ReportPurchaseInfo("$0.99");
		mHandler.ReportPurchaseInfo("free");
		runSends();
		// "$2.50" starts the first send as 250; "1.00 USD" and "$0.99" arrive while it is queued
		// and go out together as 100 + 99 = 199; "free" adds nothing.
		assertEquals(List.of(250, 199), sentRevenue());
	}

	@Test
	public void failedSendRequeuesAmount() {
		create(new Intent());
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the send fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		mHandler.ReportPurchaseInfo("2.00 USD");
		runSends();
		assertEquals(Collections.emptyList(), sentRevenue());
		shadowOf(cm).setActiveNetworkInfo(online);
		mHandler.ReportPurchaseInfo("3.00 USD");
		runSends();
		// The failed 200 was queued again and is sent with the new 300 as 500.
		assertEquals(List.of(500), sentRevenue());
	}
}
