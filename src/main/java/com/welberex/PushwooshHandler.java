/*
 * Connects an Activity to the Pushwoosh push SDK. The activity's lifecycle calls register and
 * unregister two broadcast receivers. They also hand intents to CheckMessage, which logs
 * registration and push events and then removes the consumed extra from the activity's own intent.
 * Push messages that arrive by broadcast show the payload's title as a toast. Purchase prices are
 * converted to cents and reported as an incremental REVENUE tag. Amounts are batched under a lock
 * so that only one send runs at a time, and a failed send's amount is queued again.
 */
package com.welberex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.SendPushTagsCallBack;
import com.arellomobile.android.push.exception.PushWooshException;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushwooshHandler implements SendPushTagsCallBack
{
	String mAppId = null;
	String mSenderId = null;
	Activity mActivity = null;
	/**
	 * Read only in RegisterReceivers. When false, the push message receiver is skipped, but the
	 * registration receiver is still registered.
	 */
	boolean broadcastPush = true;
	/**
	 * Routes the SDK's registration broadcasts through CheckMessage, the same path used for launch
	 * and new intents.
	 */
	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			CheckMessage(intent);
		}
	};
	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			// json payload of the pushwoosh message
			final String parameters = intent.getExtras().getString("pw_data_json_string");

			// If the payload is not valid JSON or has no title, the exception is swallowed and no
			// toast is shown.
			try {
				// get json fields from message
				JSONObject json = new JSONObject(parameters);
				OnMessagePlusToast(json.getString("title"));
			} catch (Exception e) {
			}
		}
	};

	public PushwooshHandler(Activity activity, String appId, String senderId)
	{
		mAppId = appId;
		mSenderId = senderId;
		mActivity = activity;
	}

	/**
	 * The lifecycle entry points check this, so a handler built with a null activity does nothing
	 * in them.
	 */
	private boolean IsInitialized()
	{
		return mActivity != null;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		if(IsInitialized())
		{
			// Receivers are registered before PushManager starts up. The launch intent is then
			// checked for an event it already carries.
			RegisterReceivers();

			PushManager pushManager = new PushManager(mActivity, mAppId, mSenderId);

			pushManager.onStartup(mActivity);

			CheckMessage(mActivity.getIntent());
		}
	}

	public void onResume()
	{
		if(IsInitialized())
		{
			// RegisterReceivers unregisters first, so calling it after onCreate in the same cycle
			// does not register a receiver twice.
			RegisterReceivers();
		}

	}

	public void onPause()
	{
		if(IsInitialized())
		{
			UnregisterReceivers();
		}
	}

	public void OnNewIntent(Intent intent)
	{
		if(IsInitialized())
		{
			CheckMessage(intent);
		}
	}

	private void CheckMessage(Intent intent)
	{
		if (null != intent) {
			// Only the first matching extra in this order is reported. For example, an intent
			// carrying both PUSH_RECEIVE_EVENT and REGISTER_EVENT logs only the push payload.
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				OnMessage(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			}
			else if (intent.hasExtra("REGISTER_EVENT")) {
				OnMessage("registered");
			}
			else if (intent.hasExtra("UNREGISTER_EVENT")) {
				OnMessage("unregistered");
			}
			else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				OnMessage("registering error");
			}
			else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				OnMessage("unregistering error");
			}

			// Runs even when no extra matched.
			ResetIntentValues();
		}
	}

	/**
	 * Clears the activity's own intent, not the intent passed to CheckMessage. It removes only the
	 * first present key, checked in the same order CheckMessage uses, so a later check of the
	 * launch intent does not log that event again.
	 */
	private void ResetIntentValues() {
		Intent mainAppIntent = mActivity.getIntent();
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		}
		else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		}
		else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		}
		else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		}
		else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}
		mActivity.setIntent(mainAppIntent);
	}

	private void OnMessage(String message)
	{
		Log.d("PushwooshHandler", "Pushwoosh message: " + message);
	}

	private void OnMessagePlusToast(String message)
	{
		Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
		Log.d("PushwooshHandler", "Pushwoosh message: " + message);
	}

	private void RegisterReceivers()
	{
		// register receiver for push notifications
		UnregisterReceivers();
		String packageName = mActivity.getPackageName();

		IntentFilter intentFilter = new IntentFilter(packageName + ".action.PUSH_MESSAGE_RECEIVE");

		if (broadcastPush)
			mActivity.registerReceiver(mReceiver, intentFilter);

		mActivity.registerReceiver(mBroadcastReceiver, new IntentFilter(packageName + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	public void UnregisterReceivers()
	{
		// unregisterReceiver throws for a receiver that is not registered. Swallowing that lets
		// this run in any state, including from RegisterReceivers before the first registration.
		try	{ mActivity.unregisterReceiver(mReceiver); } catch (Exception e) {}
		try	{ mActivity.unregisterReceiver(mBroadcastReceiver); }catch (Exception e) {}
	}

	/**
	 * Strips "USD" and "$", parses what is left, and converts it to cents. For example, "USD 1.99"
	 * becomes " 1.99"; parseDouble ignores the surrounding spaces, giving 199. Text that cannot be
	 * parsed leaves 0, and results of zero or below are never sent.
	 */
	public void ReportPurchaseInfo(String productPrice)
	{
		String purchase_price = productPrice.replace("USD", "");
		purchase_price = purchase_price.replace("$", "");

		Double double_price = (double) 0;
		try	{ double_price = Double.parseDouble(purchase_price) * 100; } catch (Exception e) {
			e.printStackTrace();}

		// Rounded to whole cents, so "2.55" gives 255.
		Integer int_price = (int) Math.round(double_price);
		if(int_price > 0) {
			SubmitPushWooshPriceTag(int_price);
		}
	}

	/**
	 * mQueueOfPrices holds cents waiting to be sent, mCurrentValue holds the cents in the send now
	 * running, and mTask is non-null while a send runs. All three are read and changed only under
	 * mSyncObject.
	 */
	private AsyncTask<Void, Void, Void> mTask;
	private final Object mSyncObject = new Object();
	private Integer mQueueOfPrices = 0;
	private Integer mCurrentValue = 0;

	private void SubmitPushWooshPriceTag(final Integer price)
	{
		synchronized (mSyncObject)
		{
			// Amounts are summed, so purchases of 199 and 255 made during one running send go out
			// later as a single 454.
			mQueueOfPrices += price;

			// While a send is running, the amount only waits in the queue, and the success
			// callback sends it afterwards.
			if (mTask == null)
			{
				mCurrentValue = mQueueOfPrices;
				mQueueOfPrices = 0;

				final Map<String, Object> tags = new HashMap<String, Object>();
				// Sent as an incremental tag, so each send carries only the cents gathered since
				// the previous send.
				tags.put("REVENUE", PushManager.incrementalTag(mCurrentValue));

				mTask = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						// This handler is passed as the callback. mTask is cleared only in
						// onSentTagsSuccess and onSentTagsError, so no new send starts until one
						// of them runs.
						PushManager.sendTags(mActivity, tags, PushwooshHandler.this);
						return null;
					}

				};
				mTask.execute();
			}
		}
	}

	@Override
	public void onSentTagsError(PushWooshException e) {
		synchronized (mSyncObject)
		{
			if (e != null)
				e.printStackTrace();

			// The unsent amount goes back into mQueueOfPrices and out with the next send.
			mQueueOfPrices += mCurrentValue;
			mCurrentValue = 0;
			mTask = null;
		}
	}

	@Override
	public void onSentTagsSuccess(Map<String, String> sentTags) {
		synchronized (mSyncObject)
		{
			mTask = null;

			mCurrentValue = 0;
			// mTask is already null, so the call below starts a new send; passing 0 adds nothing
			// and just sends the queued cents. Java monitors are reentrant, so re-entering the
			// synchronized block inside it does not deadlock.
			if (mQueueOfPrices != 0)
			{
				SubmitPushWooshPriceTag(0);
			}
		}
	}

	@Override
	public void taskStarted() {}
}
