/*
 * Tests PlayBillingHelper against the PlayStoreBilling store installed into the application, with
 * a RecordingListener capturing callbacks in order. helper builds a fresh BillingConf from the
 * given products and a set-up Activity for each helper. cancelCodes walks the codes the helper
 * passes to onCanceled in each case, and payloadMustMatchTheProduct checks developer payload
 * verification.
 */
package com.welberex.biglib.payments.googleplay.iabhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welberex.biglib.payments.BillingConf;
import com.welberex.biglib.payments.ProductInfo;
import com.welberex.biglib.payments.RecordingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.billing.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingHelperTest {
    private final RecordingListener listener = new RecordingListener();

    private static ProductInfo product(String name, String sku, String payload) {
        ProductInfo p = new ProductInfo();
        p.setName(name);
        p.setSku(sku);
        p.setPayloads(payload);
        return p;
    }

    private PlayBillingHelper helper(ProductInfo... products) {
        // The store is installed before the helper is constructed, so the helper's setup finds it.
        PlayStoreBilling.install(RuntimeEnvironment.getApplication());
        BillingConf conf = new BillingConf();
        conf.setProducts(new ArrayList<ProductInfo>(Arrays.asList(products)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new PlayBillingHelper(activity, listener, conf);
    }

    @Test
    public void cancelCodes() {
        ProductInfo noSku = product("nosku", null, "");
        ProductInfo owned = product("owned", "owned", "");
        PlayBillingHelper billing = helper(noSku, owned);
        billing.makePayment(owned);
        // This first payment is cancelled at once with code 3, ahead of setup's "init finished"
        // and "restored" calls.
        assertEquals("canceled owned 3", listener.events.get(0));
        // This waits for those two calls. "restored" lists no names because nothing is owned.
        listener.await(3);
        assertEquals(Arrays.asList("init finished", "restored"), listener.events.subList(1, 3));

        billing.makePayment(noSku);
        // A product with no sku is cancelled with -2, and its null sku prints as "null".
        assertEquals("canceled null -2", listener.events.get(3));
        owned.setIsPaid(true);
        billing.makePayment(owned);
        // Once owned is marked paid, the same payment is cancelled with 7 instead.
        assertEquals("canceled owned 7", listener.events.get(4));
        // Nothing owned to consume.
        billing.consumePurchase(owned);
        assertEquals("canceled owned 3", listener.events.get(5));
    }

    @Test
    public void payloadMustMatchTheProduct() throws Exception {
        PlayBillingHelper billing = helper(product("gems", "gems", "p1"));
        String json = "{\"productId\":\"%s\",\"developerPayload\":\"%s\"}";
        // A purchase passes only when both productId and developerPayload match a configured
        // product; changing either one fails it.
        assertTrue(billing.verifyDeveloperPayload(new Purchase(String.format(json, "gems", "p1"), "")));
        assertFalse(billing.verifyDeveloperPayload(new Purchase(String.format(json, "gems", "p2"), "")));
        assertFalse(billing.verifyDeveloperPayload(new Purchase(String.format(json, "other", "p1"), "")));
    }
}
