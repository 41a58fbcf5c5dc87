/*
 * Stand-in for the Google Play store's in-app billing service (IInAppBillingService, API 3), the service IabHelper
 * binds to. install() makes Robolectric hand it to bindService for the store's billing intent. It sells only the
 * products a test lists (setProduct) and owns nothing: a purchase exists only when a test's own call sets one
 * (setPurchase, with the signed data and signature the test gives); without one, the store's purchase screen ends
 * unpaid (finishBuy: canceled by the user). A bought item is owned until consumed.
 */
package stubs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    private final Application app;
    private final Map<String, String> details = new LinkedHashMap<>();
    private final Map<String, String[]> offered = new HashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private String buying;

    private PlayStoreBilling(Application app) {
        this.app = app;
    }

    /** Makes the store's billing service bindable in this application; returns it. */
    public static PlayStoreBilling install(Application app) {
        PlayStoreBilling store = new PlayStoreBilling(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** A product the store sells, with its price. */
    public synchronized void setProduct(String sku, String price, long priceMicros, String currency) {
        try {
            details.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own purchase: the next purchase screen for sku is paid with this data and signature. */
    public synchronized void setPurchase(String sku, String purchaseJson, String signature) {
        offered.put(sku, new String[] {purchaseJson, signature});
    }

    /** How the store's purchase screen for the last buy intent ends: resultCode and data, as onActivityResult gets them. */
    public synchronized Instrumentation.ActivityResult finishBuy() {
        String[] paid = offered.remove(buying);
        if (paid == null)
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        owned.put(buying, paid);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", paid[0]).putExtra("INAPP_DATA_SIGNATURE", paid[1]));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp on API 3 or later gives 0. The store also supports subscriptions ("subs"),
        // which get 3 here.
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (details.containsKey(sku))
                list.add(details.get(sku));
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("DETAILS_LIST", list);
        return out;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle out = new Bundle();
        if (owned.containsKey(sku)) {
            out.putInt("RESPONSE_CODE", 7);
        } else if (!details.containsKey(sku)) {
            out.putInt("RESPONSE_CODE", 4);
        } else {
            // The payload is dropped, because the purchase data comes back exactly as setPurchase
            // gave it, whereas the store writes developerPayload into the purchase it returns. No
            // purchase screen is ever shown; finishBuy ends the buy.
            buying = sku;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku).putExtra("payload", payload);
            out.putInt("RESPONSE_CODE", 0);
            out.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return out;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // type and continuationToken are ignored, so everything owned comes in one page and
        // INAPP_CONTINUATION_TOKEN is never set, whereas the store adds that token when more
        // purchases remain.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", 0);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            try {
                if (purchaseToken.equals(new JSONObject(e.getValue()[0]).optString("purchaseToken"))) {
                    owned.remove(e.getKey());
                    return 0;
                }
            } catch (JSONException notJson) {
                // a purchase without a token can't be consumed
            }
        }
        return 8;
    }
}
