package com.welberex.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.fortumo.android.Fortumo;
import com.sellarix.epicforces.EpicForcesActivity;
import com.welberex.GameActivity;
import com.welberex.JNICallback;
import com.welberex.biglib.payments.PaymentFacade;
import com.welberex.biglib.payments.RecordingListener;
import com.welberex.biglib.payments.fortumo.FortumoPaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.billing.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class MoneyBankListenerTest {
    /** The engine's callback: keeps the bundles it is invoked with. */
    static class Callback extends JNICallback {
        /**
         * Holds every invocation in arrival order. A size of 0 after another callback has fired
         * shows that this one was never called.
         */
        final List<Bundle> got = new ArrayList<Bundle>();

        Callback() {
            super(0);
        }

        @Override
        public synchronized void InvokeMe(Bundle bundle) {
            got.add(bundle);
        }

        /**
         * Polls through RecordingListener.awaitTrue until a bundle arrives, then requires exactly
         * one, so a callback that fires twice fails the test.
         */
        Bundle await() {
            RecordingListener.awaitTrue(() -> got.size() > 0);
            assertEquals(1, got.size());
            return got.get(0);
        }
    }

    private PlayStoreBilling store;
    private GameActivity activity;
    private MoneyBankListener bank;

    @Before
    public void setUp() throws Exception {
        // Clears facade state left by an earlier test before the store and the activity are built.
        RecordingListener.resetPaymentFacade();
        store = PlayStoreBilling.install(RuntimeEnvironment.getApplication());
        // 990000 is the price in millionths of a dollar, matching "$0.99". coins_large is never
        // offered.
        store.setProduct("coins_small", "$0.99", 990000, "USD");
        activity = Robolectric.buildActivity(EpicForcesActivity.class).create().get();
        // The bank comes from the activity, so results delivered to the activity's
        // onActivityResult reach it.
        bank = activity.GetMoneyBank();
    }

    /**
     * Builds the index-keyed bundle LoadProducts reads, with the same layout the product results
     * use. For example, ids("a", "b") gives {"0": "a", "1": "b"}.
     */
    private static Bundle ids(String... ids) {
        Bundle b = new Bundle();
        for (int i = 0; i < ids.length; i++)
            b.putString(Integer.toString(i), ids[i]);
        return b;
    }

    /** The store's purchase screen ends and its result comes back to the game's onActivityResult. */
    private void finishBuy() {
        // Proves that a Play purchase screen was actually launched with the GPLAY request code
        // before it is finished.
        assertEquals(PaymentFacade.REQUEST_CODE_GPLAY, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult r = store.finishBuy();
        // Delivers the stub's result the way the platform would, through the activity rather than
        // straight to the bank.
        shadowOf(activity).callOnActivityResult(PaymentFacade.REQUEST_CODE_GPLAY, r.getResultCode(), r.getResultData());
    }

    private static void assertCanceled(Bundle result, int code, String sku) {
        assertFalse(result.getBoolean("PARAM_0"));
        assertEquals(code, result.getInt("PARAM_1"));
        // The product id of a refused purchase arrives inside the PARAM_2 bundle under PRODUCT_ID.
        assertEquals(sku, result.getBundle("PARAM_2").getString("PRODUCT_ID"));
    }

    @Test
    public void playProductsBuyRestoreConsume() {
        Callback loaded = new Callback();
        bank.LoadProducts(ids("coins_small", "coins_large"), loaded);
        Bundle products = loaded.await();
        assertTrue(products.getBoolean("PARAM_0"));
        // Products come back under index keys, with prices in PARAM_2 using the same index.
        assertEquals("coins_small", products.getBundle("PARAM_1").getString("0"));
        assertEquals(1, products.getBundle("PARAM_1").size());  // the store sells no coins_large
        assertEquals("$0.99", products.getBundle("PARAM_2").getString("0"));
        assertTrue(activity.isBillingSupported());

        // One purchase at a time; the store's screen ends unpaid.
        Callback bought = new Callback(), second = new Callback();
        bank.TakeCreditFor("coins_small", bought);
        // Issued while the first purchase is still on screen. It gets no answer at all, not even a
        // refusal.
        bank.TakeCreditFor("coins_large", second);
        finishBuy();
        assertCanceled(bought.await(), 1, "coins_small");
        assertEquals(0, second.got.size());

        // A purchase the test sets, without a valid signature, is refused; so is a store that then owns it.
        store.setPurchase("coins_small", "{\"orderId\":\"GPA.1\",\"productId\":\"coins_small\",\"purchaseState\":0,"
                + "\"developerPayload\":\"\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        Callback refused = new Callback(), owned = new Callback();
        bank.TakeCreditFor("coins_small", refused);
        finishBuy();
        // The stub finished the buy with a purchase whose signature does not verify, so the result
        // code is -1.
        assertCanceled(refused.await(), -1, "coins_small");
        bank.TakeCreditFor("coins_small", owned);
        // No finishBuy is needed here, because the store now owns coins_small and answers 7 at
        // once without opening a screen.
        assertCanceled(owned.await(), 7, "coins_small");

        Callback restored = new Callback();
        bank.SyncWithAccount(restored);
        Bundle r = restored.await();
        assertTrue(r.getBoolean("PARAM_0"));
        // The restore succeeds but lists nothing, because the owned purchase never verified.
        assertEquals(0, r.getBundle("PARAM_1").size());
        // Nothing verified is owned, so nothing is consumed and the buy is refused again by the store.
        bank.ConsumeProduct("coins_small");
        Callback again = new Callback();
        bank.TakeCreditFor("coins_small", again);
        // ConsumeProduct had nothing verified to consume, so the store still owns the product and
        // answers 7 again.
        assertCanceled(again.await(), 7, "coins_small");
    }

    @Test
    public void playInitFailsWithoutStore() {
        // Makes binding to the Play billing service fail, so store setup cannot complete.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Callback loaded = new Callback(), ignored = new Callback();
        bank.LoadProducts(ids("coins_small"), loaded);
        // Sent while setup is still pending. The assertion below shows it is dropped rather than
        // queued.
        bank.LoadProducts(ids("coins_small"), ignored);
        Bundle r = loaded.await();
        assertFalse(r.getBoolean("PARAM_0"));
        assertEquals(0, r.getBundle("PARAM_1").size());
        assertEquals(0, r.getBundle("PARAM_2").size());
        // After the failed setup, billing is reported as unsupported.
        assertFalse(activity.isBillingSupported());
        assertEquals(0, ignored.got.size());

        Callback bought = new Callback();
        bank.TakeCreditFor("coins_small", bought);
        // Without a store, the purchase is refused with code 3 straight away and no screen is
        // shown.
        assertCanceled(bought.await(), 3, "coins_small");
    }

    /** FortumoPaymentActivity runs as started and its result comes back to the game's onActivityResult. */
    private void payThroughFortumo() {
        ShadowActivity.IntentForResult started;
        // Skips activities that were started for other request codes until the Fortumo request
        // appears.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode != PaymentFacade.REQUEST_CODE_FORTUMO);
        assertEquals(FortumoPaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        // Runs the payment activity from the very intent the game sent. Idling the main looper
        // lets it reach its result.
        Activity payment = Robolectric.buildActivity(FortumoPaymentActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Returns the payment screen's result code and intent to the game, matched to the request
        // that started it.
        shadowOf(activity).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
    }

    @Test
    public void fortumoRestoresAndPays() throws Exception {
        RecordingListener.useFortumoBilling();
        Fortumo.setPurchase("premium", 4.99, "EUR");
        Callback loaded = new Callback(), restored = new Callback();
        bank.LoadProducts(ids("premium", "gems"), loaded);
        assertTrue(loaded.await().getBoolean("PARAM_0"));
        assertTrue(PaymentFacade.isPaid("premium"));
        assertFalse(PaymentFacade.isPaid("gems"));
        bank.SyncWithAccount(restored);
        assertEquals(1, restored.await().getBundle("PARAM_1").size());

        Callback canceled = new Callback(), paid = new Callback();
        bank.TakeCreditFor("gems", canceled);
        payThroughFortumo();
        // gems has no purchase set, so the payment screen ends with RESULT_USER_CANCELED.
        assertFalse(canceled.await().getBoolean("PARAM_0"));
        assertEquals(PaymentFacade.RESULT_USER_CANCELED, canceled.got.get(0).getInt("PARAM_1"));
        Fortumo.setPurchase("gems", 1.5, "EUR");
        bank.TakeCreditFor("gems", paid);
        payThroughFortumo();
        assertTrue(paid.await().getBoolean("PARAM_0"));
        // A successful Fortumo payment logs its amount as the latest AppsFlyer event, together
        // with the currency.
        assertEquals("EUR purchase=1.5", AppsFlyerLib.currencyCode + " " + AppsFlyerLib.events.get(AppsFlyerLib.events.size() - 1));

        // The payment screen left with Back before it reports: no data comes back, the engine hears a cancel.
        Callback left = new Callback();
        bank.TakeCreditFor("gems", left);
        // A null result intent reaches the bank as-is. The activity's own result code becomes
        // PARAM_1, and PARAM_2 is empty.
        shadowOf(activity).callOnActivityResult(PaymentFacade.REQUEST_CODE_FORTUMO, Activity.RESULT_CANCELED, null);
        Bundle r = left.await();
        assertFalse(r.getBoolean("PARAM_0"));
        assertEquals(Activity.RESULT_CANCELED, r.getInt("PARAM_1"));
        assertTrue(r.getBundle("PARAM_2").isEmpty());
    }
}
