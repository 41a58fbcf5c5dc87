package com.welberex.biglib.utils.sponsorpay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sponsorpay.publisher.SponsorPayPublisher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SponsorPayHelperTest {
	private final List<String> mHeard = new ArrayList<>();
	private final SponsorPayHelper.RewardListener mListener = new SponsorPayHelper.RewardListener() {
		@Override
		public void onRewardReceived(double amount, String transactionId) {
			mHeard.add(amount + " " + transactionId);
		}

		@Override
		public void onErrorOccured(String errorMessage) {
			mHeard.add("error");
		}
	};
	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void startAndOfferWallReportEarnedCurrency() {
		SponsorPayPublisher.completeOffer("app1", "user1", 30, "tx1");
		SponsorPayHelper.start(mActivity, "app1", "token", "user1", mListener);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("30.0 tx1"), mHeard);

		SponsorPayHelper.showOfferwall(mActivity);
		ShadowActivity.IntentForResult wall = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, wall.intent.getAction());
		assertEquals("user1", wall.intent.getData().getQueryParameter("uid"));

		SponsorPayPublisher.completeOffer("app1", "user1", 5, "tx2");
		SponsorPayHelper.onActivityResult(mActivity, wall.requestCode + 1, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(1, mHeard.size());
		SponsorPayHelper.onActivityResult(mActivity, wall.requestCode, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("30.0 tx1", "5.0 tx2"), mHeard);
	}

	@Test
	public void missingSecurityTokenReportsError() {
		SponsorPayHelper.start(mActivity, "app1", "", "user2", mListener);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("error"), mHeard);
	}
}
