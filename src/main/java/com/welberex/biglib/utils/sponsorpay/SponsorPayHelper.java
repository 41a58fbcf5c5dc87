/*
 * Keeps the listener passed to start in a static field. Both start and the return from the offer
 * wall call requestNewCoins, which passes each positive currency delta, and each error, to that
 * listener. The host activity must forward its onActivityResult calls here, or currency earned on
 * the offer wall is not picked up.
 */
package com.welberex.biglib.utils.sponsorpay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SPCurrencyServerListener;
import com.sponsorpay.publisher.SponsorPayPublisher;

/**
 * Starts SponsorPay for one app and user, shows its offer wall and asks its currency server for what the user
 * earned; earned currency and errors go to the RewardListener given to start.
 */
public class SponsorPayHelper
{
	public interface RewardListener
	{
		void onRewardReceived(double amount, String transactionId);
		void onErrorOccured(String errorMessage);
	}

	private static final String LOG_TAG = "SponsorPayHelper";
	private static final int OFFERWALL_REQUEST_CODE = 0x5350;
	/**
	 * Replaced by each call to start, and null until the first one.
	 */
	private static RewardListener sListener = null;

	/** Starts the session and asks at once for currency earned since the last request. */
	public static void start(Activity activity, String appId, String securityToken, String userId, RewardListener listener)
	{
		sListener = listener;
		SponsorPay.start(appId, userId, securityToken, activity);
		requestNewCoins(activity);
	}

	public static void showOfferwall(Activity activity)
	{
		activity.startActivityForResult(SponsorPayPublisher.getIntentForOfferWallActivity(activity, false), OFFERWALL_REQUEST_CODE);
	}

	/** Coming back from the offer wall, asks for the currency earned there. */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// resultCode and data are ignored, so any return from the offer wall, including a cancel,
		// triggers a currency request.
		if (requestCode == OFFERWALL_REQUEST_CODE && sListener != null)
		{
			requestNewCoins(activity);
		}
	}

	private static void requestNewCoins(Activity activity)
	{
		// Capturing the listener now means each answer goes to the listener set when the request
		// was made, even if start runs again before the answer arrives.
		final RewardListener listener = sListener;
		SponsorPayPublisher.requestNewCoins(activity, new SPCurrencyServerListener() {
			@Override
			public void onSPCurrencyDeltaOfCoinsResponseReceived(double deltaOfCoins, String latestTransactionId) {
				Log.d(LOG_TAG, "SponsorPay currency: " + deltaOfCoins);
				// A delta of 0 means nothing new was earned, so only positive amounts reach the
				// listener.
				if (deltaOfCoins > 0 && listener != null)
					listener.onRewardReceived(deltaOfCoins, latestTransactionId);
			}

			@Override
			public void onSPCurrencyServerError(String errorMessage) {
				Log.e(LOG_TAG, "SponsorPay currency error: " + errorMessage);
				if (listener != null)
					listener.onErrorOccured(errorMessage);
			}
		});
	}
}
