package com.welberex.biglib.payments.googleplay.iabhelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper over Google Play's in-app billing service (API version 3). It binds to the service the
 * Play store offers, queries product details and owned purchases, runs the purchase flow and
 * consumes purchases. Every purchase is checked against the base64 public key (SHA1withRSA);
 * one without a valid signature is refused. Queries and consumption run on a worker thread and
 * report on the main thread; setup reports when the service connects.
 */
public class IabHelper {
    static final int RESPONSE_OK = 0;
    // Failure codes, as PaymentFacade names them.
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_NOT_OWNED = 8;
    private static final int RESULT_VERIFY_ERROR = -1;

    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QuerySkuDetailsListener {
        void onQuerySkuDetailsFinished(IabResult result, Inventory inv);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private String mTag = "IabHelper";

    private volatile IInAppBillingService mService;
    private ServiceConnection mConnection;

    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        boolean bound;
        try {
            bound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound)
            listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
    }

    private IabResult checkBillingSupported() {
        if (mService == null)
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
        try {
            int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
            return new IabResult(response, response == RESPONSE_OK ? "Setup successful" : "In-app billing not supported");
        } catch (RemoteException e) {
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service failed during setup");
        }
    }

    public void querySkuDetailsAsync(final List<String> skus, final QuerySkuDetailsListener listener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                final IabResult result = querySkuDetails(inv, skus);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQuerySkuDetailsFinished(result, inv);
                    }
                });
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult queried = queryPurchases(inv);
                if (queried.isSuccess() && querySkuDetails)
                    queried = querySkuDetails(inv, skus);
                final IabResult result = queried;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        });
    }

    private IabResult querySkuDetails(Inventory inv, List<String> skus) {
        IInAppBillingService service = mService;
        if (service == null)
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        try {
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = responseCode(details);
            if (response != RESPONSE_OK)
                return new IabResult(response, "Querying sku details failed");
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (list != null)
                for (String json : list)
                    inv.addSkuDetails(new SkuDetails(json));
            logDebug("Sku details received: " + (list == null ? 0 : list.size()));
            return new IabResult(RESPONSE_OK, "Sku details received");
        } catch (RemoteException e) {
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service failed while querying sku details");
        } catch (JSONException e) {
            return new IabResult(RESULT_ERROR, "Bad sku details from the billing service");
        }
    }

    private IabResult queryPurchases(Inventory inv) {
        IInAppBillingService service = mService;
        if (service == null)
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
        try {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = responseCode(owned);
            if (response != RESPONSE_OK)
                return new IabResult(response, "Querying purchases failed");
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null || data.size() != signatures.size())
                return new IabResult(RESULT_ERROR, "Bad purchase list from the billing service");
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(mPublicKey, data.get(i), signatures.get(i)))
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                else
                    Log.w(mTag, "Purchase refused, signature not valid: " + data.get(i));
            }
            return new IabResult(RESPONSE_OK, "Purchases received");
        } catch (RemoteException e) {
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service failed while querying purchases");
        } catch (JSONException e) {
            return new IabResult(RESULT_ERROR, "Bad purchase data from the billing service");
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        IInAppBillingService service = mService;
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = responseCode(buy);
            if (response != RESPONSE_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Could not start the purchase of " + sku), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service failed"), null);
        }
    }

    /**
     * Finishes the purchase flow started by launchPurchaseFlow with the result of the store's
     * purchase screen. Returns false when the result is not for that flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "No data in the purchase result"), null);
            return true;
        }
        int response = responseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            if (response == RESPONSE_OK)
                response = RESULT_USER_CANCELED;
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not made"), null);
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (json == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "No purchase data in the purchase result"), null);
            return true;
        }
        if (!verifyPurchase(mPublicKey, json, signature)) {
            Log.w(mTag, "Purchase refused, signature not valid: " + json);
            listener.onIabPurchaseFinished(new IabResult(RESULT_VERIFY_ERROR, "Signature verification failed"), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), new Purchase(json, signature));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Bad purchase data"), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        IInAppBillingService service = mService;
        if (service == null)
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
        String token = purchase.getToken();
        if (token == null || token.length() == 0)
            return new IabResult(RESULT_ITEM_NOT_OWNED, "No purchase token for " + purchase.getSku());
        try {
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            return new IabResult(response, response == RESPONSE_OK ? "Consumed " + purchase.getSku() : "Consume failed");
        } catch (RemoteException e) {
            return new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service failed while consuming");
        }
    }

    public void dispose() {
        if (mConnection != null)
            mContext.unbindService(mConnection);
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
    }

    /** True only when signature is a valid SHA1withRSA signature of signedData under the key. */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (base64PublicKey == null || base64PublicKey.length() == 0 || signature == null || signature.length() == 0)
            return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w("IabHelper", "Signature check failed: " + e);
            return false;
        }
    }

    private static int responseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null)
            return RESPONSE_OK;
        if (o instanceof Number)
            return ((Number) o).intValue();
        return RESULT_ERROR;
    }

    private void runInBackground(Runnable r) {
        new Thread(r, "IabHelper").start();
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(mTag, msg);
    }
}
