package com.welberex.biglib.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.fortumo.android.Fortumo;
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
import java.util.Arrays;

import stubs.billing.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PaymentFacadeTest {
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.sellarix.epicforces\","
            + "\"productId\":\"coins_small\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"t1\"}";

    private final RecordingListener listener = new RecordingListener();
    private Activity activity;
    private PlayStoreBilling store;

    @Before
    public void setUp() throws Exception {
        RecordingListener.resetPaymentFacade();
        store = PlayStoreBilling.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void initPlay() {
        store.setProduct("coins_small", "$0.99", 990000, "USD");
        PaymentFacade.setProducts(activity, new String[] {"coins_small", "coins_large"});
        PaymentFacade.init(activity, listener);
        listener.await(2);
        assertEquals(Arrays.asList("init finished", "restored"), listener.events);
    }

    /** The store's purchase screen ends; its result comes back as onActivityResult hands it on. */
    private void finishBuy() {
        assertEquals(PaymentFacade.REQUEST_CODE_GPLAY, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult r = store.finishBuy();
        PaymentFacade.handlePayResponse(r.getResultData(), PaymentFacade.REQUEST_CODE_GPLAY, r.getResultCode());
    }

    @Test
    public void playLoadsPricesAndBuyingEndsUnpaid() {
        initPlay();
        Payment small = PaymentFacade.getProductInfo("coins_small");
        assertEquals("$0.99", small.getPrice());
        assertEquals(0.99f, small.getPriceAmount(), 1e-6);
        assertEquals("USD", small.getPriceCurrencyCode());
        assertNull(PaymentFacade.getProductInfo("coins_large").getPrice());

        PaymentFacade.makePayment("coins_small");
        finishBuy();
        assertEquals("canceled coins_small 1", listener.events.get(2));
        assertEquals(false, PaymentFacade.isPaid("coins_small"));
    }

    @Test
    public void purchaseWithoutValidSignatureIsRefused() {
        initPlay();
        store.setPurchase("coins_small", PURCHASE, "c2lnbmF0dXJl");
        PaymentFacade.makePayment("coins_small");
        finishBuy();
        assertEquals("canceled coins_small -1", listener.events.get(2));

        // The store now owns it, but a restore refuses it again, and the store refuses a second purchase.
        PaymentFacade.restorePurchases();
        listener.await(4);
        assertEquals("restored", listener.events.get(3));
        PaymentFacade.makePayment("coins_small");
        assertEquals("canceled coins_small 7", listener.events.get(4));
        assertEquals(false, PaymentFacade.isPaid("coins_small"));
    }

    @Test
    public void playSetupFailsWithoutStore() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        PaymentFacade.setProducts(activity, new String[] {"coins_small"});
        PaymentFacade.init(activity, listener);
        listener.await(1);
        assertEquals("init failed 3", listener.events.get(0));
        PaymentFacade.makePayment("coins_small");
        assertEquals("canceled coins_small 3", listener.events.get(1));
    }

    private static ProductInfo product(String name, boolean consumable) {
        ProductInfo p = new ProductInfo();
        p.setName(name);
        p.setSku(name + ".sku");
        p.setConsumable(consumable);
        return p;
    }

    @Test
    public void fortumoRestoresAtStartAndPaysThroughItsActivity() throws Exception {
        BillingConf conf = new BillingConf();
        conf.setBillingType(Billing.BillingType.FORTUMO);
        conf.getBilling().setAppSecret("secret");
        conf.getBilling().setServiceId("service");
        conf.setProducts(new ArrayList<ProductInfo>(Arrays.asList(product("premium", false), product("gems", true))));
        java.lang.reflect.Field f = PaymentFacade.class.getDeclaredField("billingConfig");
        f.setAccessible(true);
        f.set(null, conf);
        Fortumo.setPurchase("premium");

        PaymentFacade.init(activity, listener);
        listener.await(2);
        assertEquals(Arrays.asList("restored premium", "init finished"), listener.events);
        assertEquals(true, PaymentFacade.isPaid("premium"));

        PaymentFacade.makePayment("gems");
        payThroughActivity();
        assertEquals("canceled gems.sku 1", listener.events.get(2));

        Fortumo.setPurchase("gems");
        PaymentFacade.makePayment("gems");
        payThroughActivity();
        assertEquals("purchased gems.sku", listener.events.get(3));
        assertEquals(PaymentFacade.BILLING_FORTUMO, listener.payments.get(3).getBilling());
    }

    private void payThroughActivity() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentFacade.REQUEST_CODE_FORTUMO, started.requestCode);
        Intent intent = started.intent;
        assertEquals(FortumoPaymentActivity.class.getName(), intent.getComponent().getClassName());
        Activity payment = Robolectric.buildActivity(FortumoPaymentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(payment);
        PaymentFacade.handlePayResponse(shadow.getResultIntent(), started.requestCode, shadow.getResultCode());
    }
}
