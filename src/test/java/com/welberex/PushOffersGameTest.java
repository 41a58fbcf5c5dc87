/*
 * Runs the full game activity with the engine shadowed, so its native calls land in
 * ShadowEngine.calls, and checks how push events and messages, purchase revenue tags, GCM
 * registration, interstitials, the back key and the offer wall with its currency reach the engine
 * or the library stubs. setUp resets the game's statics before each test.
 */
package com.welberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.arellomobile.android.push.PushManager;
import com.chartboost.sdk.Chartboost;
import com.sellarix.epicforces.EpicForcesActivity;
import com.sponsorpay.publisher.SponsorPayPublisher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSGCMIntentService;

/** Push, offers and interstitials through the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = {PushOffersGameTest.ShadowCurrency.class, GameRun.ShadowFeatures.class})
public class PushOffersGameTest {
	/** The engine record, with what reaches nativeOnSponsorpayCurrency. */
	@Implements(GameView.class)
	public static class ShadowCurrency extends ShadowEngine {
		@Implementation
		protected void nativeOnSponsorpayCurrency(int status, String appId, double amount, String id) {
			// Records the call as one string, e.g. "currency 0 sp-app 30.0 tx1", so tests compare
			// whole lists.
			calls.add("currency " + status + " " + appId + " " + amount + " " + id);
		}
	}

	@Before
	public void setUp() throws Exception {
		GameRun.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EpicForcesActivity launch(Intent intent) {
		EpicForcesActivity a = Robolectric.buildActivity(EpicForcesActivity.class, intent).setup().get();
		// Idles so work the activity posts during setup, such as handling launch intent extras,
		// has run before the test checks it.
		idle();
		return a;
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushwooshHandler"))
			if (item.msg.equals("Pushwoosh message: " + message))
				return true;
		return false;
	}

	@Test
	public void pushEventsMessagesAndRevenueTag() throws Exception {
		EpicForcesActivity a = launch(new Intent().putExtra("PUSH_RECEIVE_EVENT", "{\"title\":\"opened\"}"));
		GameView view = a.findViewById(R.id.GameView);
		assertTrue(logged("{\"title\":\"opened\"}"));
		// The push event is removed from the launch intent once it has been logged.
		assertFalse(a.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		assertTrue(logged("registered"));

		a.sendBroadcast(new Intent(a.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
				.putExtra("pw_data_json_string", "{\"title\":\"Bonus waits\"}"));
		idle();
		assertEquals("Bonus waits", ShadowToast.getTextOfLatestToast());

		view.ReportToAppsFlyerAPI("gems", "$2.50");
		List<Map<String, Object>> sent = PushManager.getSentTags(a);
		// The tag is sent in the background, so this polls every 10 ms for up to 30 seconds;
		// "$2.50" arrives as 250.
		for (int i = 0; i < 3000 && sent.isEmpty(); i++, Thread.sleep(10))
			sent = PushManager.getSentTags(a);
		assertEquals(250, ((Map<?, ?>) sent.get(0).get("REVENUE")).get("value"));

		// the GCM client's registration id, "" before the device is registered
		assertEquals("", NativeCallsReciever.GetPushWooshRegistrationId());
		a.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "gcm-20"), null);
		idle();
		// The registration broadcast only starts the intent service, which is run by hand here to
		// store the id.
		Robolectric.buildIntentService(MRGSGCMIntentService.class, shadowOf(a.getApplication()).getNextStartedService())
				.create().handleIntent();
		assertEquals("gcm-20", NativeCallsReciever.GetPushWooshRegistrationId());
	}

	@Test
	public void interstitialAndBackKey() throws Exception {
		EpicForcesActivity a = launch(new Intent());
		GameView view = a.findViewById(R.id.GameView);
		Chartboost cb = Chartboost.sharedChartboost();
		assertEquals("epicforces-chartboost-app", cb.getAppId());

		view.showInterstitial("level_end");
		view.showInterstitial();
		// The call without a location shows at the library's default location.
		assertEquals(List.of("level_end", Chartboost.DEFAULT_LOCATION), cb.getShownInterstitials());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		ShadowEngine.calls.clear();
		a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		// The first back release reaches nothing in the engine; only the second is passed on, with
		// 4, the value of KEYCODE_BACK.
		assertEquals(List.of(), ShadowEngine.calls);
		a.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(List.of("key 1 4"), ShadowEngine.calls);
	}

	@Test
	public void offerWallAndCurrencyReachTheEngine() throws Exception {
		EpicForcesActivity a = launch(new Intent());
		GameView view = a.findViewById(R.id.GameView);
		String flurryUser = a.GetUniqueId();
		// An offer completed before the wall opens is waiting when the wall asks for currency.
		SponsorPayPublisher.completeOffer("sp-app", flurryUser, 30, "tx1");
		ShadowEngine.calls.clear();

		view.Sposorpay_ShowOfferwall("sp-app", "token", "", "");
		idle();
		// Opening the wall first delivers the waiting currency, then starts the wall screen for
		// result.
		assertEquals(List.of("currency 0 sp-app 30.0 tx1"), ShadowEngine.calls);
		ShadowActivity.IntentForResult wall = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(flurryUser, wall.intent.getData().getQueryParameter("uid"));

		SponsorPayPublisher.completeOffer("sp-app", flurryUser, 5, "tx2");
		shadowOf(a).receiveResult(wall.intent, Activity.RESULT_OK, null);
		idle();
		// Returning from the wall asks again and delivers the new offer as the second engine call.
		assertEquals("currency 0 sp-app 5.0 tx2", ShadowEngine.calls.get(1));

		assertEquals(0, view.Sposorpay_RequestCurrency("sp-app", "", "player"));
		idle();
		// With no new offers the engine gets status 100, amount 0 and an empty id.
		assertEquals("currency 100 sp-app 0.0 ", ShadowEngine.calls.get(2));
		assertEquals(-1, view.Sposorpay_RequestRewards("sp-app", "key", "token", "player", ""));
		assertEquals(-1, view.Sposorpay_RequestFeatures("sp-app", "player", "token"));
	}
}
