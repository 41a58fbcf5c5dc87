/*
 * Wraps Google Play in-app billing through IabHelper behind the BillingHelper contract and turns
 * its callbacks into PaymentListener events. Construction connects to the service, loads store
 * details for every configured SKU, then starts a purchase restore and reports that init has
 * finished. Purchases started by makePayment come back through handleActivityResult into the
 * purchase-finished listener. That listener checks the developer payload, optionally runs
 * PurchaseValidator, then marks the ProductInfo paid and records the purchase in the shared
 * inventory. mInventory, mInited, mLastPay and the isPaid flags on the configured products are
 * shared by all these paths, and consumePurchase undoes a purchase in both.
 */
package com.welberex.biglib.payments.googleplay.iabhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welberex.biglib.facades.AnalyticsFacade;
import com.welberex.biglib.payments.BillingConf;
import com.welberex.biglib.payments.BillingHelper;
import com.welberex.biglib.payments.Payment;
import com.welberex.biglib.payments.PaymentFacade;
import com.welberex.biglib.payments.PaymentListener;
import com.welberex.biglib.payments.ProductInfo;
import com.welberex.biglib.payments.googleplay.PurchaseValidator;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingHelper extends BillingHelper {

    /**
     * Log tag, also passed to IabHelper so its debug output shares the tag.
     */
    private final static String TAG = "PlayBillingHelper";

    /**
     * Read once in the constructor; afterwards it is only written when iabHelper is null.
     */
    private boolean enableDebugLogging = false;

    private IabHelper iabHelper = null;

    /**
     * Store state for configured SKUs: first set from the SKU details query, then replaced by each
     * restore query, grown by successful purchases and shrunk by consumes. getPaymentInfo reads
     * prices and purchase data from it.
     */
    private Inventory mInventory;

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

    /**
     * Set only after SKU details load successfully; makePayment and consumePurchase refuse to act
     * until then.
     */
    private boolean mInited;

    private String mPublicKey;

    /**
     * Product of the purchase in flight, kept so a callback with a null purchase can still be
     * mapped to a product; cleared once a purchase is accepted.
     */
    private ProductInfo mLastPay;

    /**
     * Callback type for validatePaymentsAsync, which delivers its own onRestored call and does not
     * invoke this listener.
     */
    private interface MultiplePaymentsValidateListener {
        void onPaymentsValidated(ArrayList<Payment> validatedPaymentsArray);
    }

    /**
     * Fixed identifier for this billing backend.
     */
    public static String getBillingId() {
        return "Android";
    }

    /**
     * Creates play market library wrapper and starts initialization.
     *
     * @param activity  activity used by the billing library
     * @param aListener payment listener
     * @param aConf     data for initialization
     */
    public PlayBillingHelper(Activity activity, PaymentListener aListener, BillingConf aConf) {
        setActivity(activity);
        setProducts(aConf.getProducts());
        setListener(aListener);
        mPublicKey = aConf.getPublicKey();

        iabHelper = new IabHelper(getActivity(), mPublicKey);
        iabHelper.enableDebugLogging(enableDebugLogging, TAG);

        // Setup is asynchronous: failure reports the IabResult response code to the listener,
        // success chains into the SKU details query for all configured products.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Play Billing Service Connected.");
                if (result.isFailure()) {
                    getListener().onPaymentFacadeInitFailed(result.getResponse());
                } else {
                    Log.d(TAG, "Setup successful. Querying sku details");
                    iabHelper.querySkuDetailsAsync(getAllSkus(), new IabHelper.QuerySkuDetailsListener() {
                        @Override
                        public void onQuerySkuDetailsFinished(IabResult result, Inventory inv) {
                            if (result.isSuccess()) {
                                // The inventory must be stored and mInited set before
                                // restorePurchases and the init callback run, because both may
                                // lead to getPaymentInfo and makePayment, which depend on them.
                                mInventory = inv;
                                mInited = true;
                                Log.d(TAG, "Billing init finished. Querying inventory.");
                                // The restore is only started here, so onPaymentFacadeInitFinished
                                // can arrive before onRestored.
                                restorePurchases();
                                getListener().onPaymentFacadeInitFinished();
                            } else {
                                getListener().onPaymentFacadeInitFailed(result.getResponse());
                            }
                        }
                    });
                }
            }
        });

        // Handles every purchase-flow outcome, in this order: store failure, payload mismatch,
        // then acceptance either directly or after PurchaseValidator confirms it.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {

                //find ProductInfo that was used
                ProductInfo productInfo = null;

                // A null purchase arrives from the consumePurchase error path, so the product of
                // the last launched flow is used instead.
                if (purchase == null)
                    productInfo = mLastPay;
                else
                    productInfo = findProductBySku(purchase.getSku());

                // Built before the purchase is added to the inventory, so failure reports carry
                // store price details but no order data.
                final Payment paymentResponse = getPaymentInfo(productInfo);

                if (result.isFailure()) {
                    getListener().onCanceled(paymentResponse, result.getResponse());

                } else {
                    // Even a successful store result is rejected when the payload differs from the
                    // configured one for that SKU.
                    if (!verifyDeveloperPayload(purchase)) {
                        getListener().onCanceled(paymentResponse, PaymentFacade.RESULT_VERIFY_ERROR);
                    } else {
                        if (getEnableValidator()) {

                            // Copied into a final local so the anonymous validator delegate can
                            // capture it.
                            final ProductInfo info = productInfo;
                            PurchaseValidator.validatePurchase(getActivity(), purchase.getOriginalJson(),
                                    purchase.getSignature(), new PurchaseValidator.PurchaseValidatorDelegate() {
                                        @Override
                                        public void onPurchaseValidationError(String message, Exception e) {
                                            Log.e(TAG, "Purchase validation error: " + message, e);
                                            getListener().onCanceled(paymentResponse, PaymentFacade.RESULT_ERROR);
                                        }

                                        @Override
                                        public void onPurchaseValidated(String data, String signature) {
                                            // Accepting the purchase marks the product paid, which
                                            // makes a later makePayment answer
                                            // RESULT_ITEM_ALREADY_OWNED until it is consumed.
                                            mLastPay = null;
                                            info.setIsPaid(true);
                                            mInventory.addPurchase(purchase);
                                            // Rebuilt after addPurchase so the reported payment
                                            // includes order id, time, purchase JSON and
                                            // signature.
                                            Payment validPaymentResponse = getPaymentInfo(info);
                                            // Revenue goes to analytics only on this validated
                                            // path; the direct path below reports the purchase
                                            // without tracking it.
                                            AnalyticsFacade.trackRevenue(validPaymentResponse.getPriceCurrencyCode(),
                                                    validPaymentResponse.getPriceAmount());
                                            getListener().onPurchased(validPaymentResponse);
                                        }

                                        @Override
                                        public void onPurchaseInvalidated(String data, String signature, String error) {
                                            getListener().onCanceled(paymentResponse, PaymentFacade.RESULT_VERIFY_ERROR);
                                        }
                                    });
                        } else {
                            mLastPay = null;
                            productInfo.setIsPaid(true);
                            mInventory.addPurchase(purchase);
                            Payment validPaymentResponse = getPaymentInfo(productInfo);
                            getListener().onPurchased(validPaymentResponse);
                        }
                    }
                }
            }
        };
    }

    /**
     * Collects the SKU of each configured product in configuration order; entries with a null SKU
     * are kept as null.
     */
    private List<String> getAllSkus() {
        List<String> skusList = new ArrayList<String>();
        for (ProductInfo product : this.getProducts()) {
            skusList.add(product.getSku());
        }

        return skusList;
    }

    /**
     * Restores completed purchases
     */
    @Override
    public void restorePurchases() {
        try {
            // On failure the listener still receives onRestored, with an empty list, both here and
            // when the call throws.
            iabHelper.queryInventoryAsync(true, getAllSkus(), new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, final Inventory inv) {
                    // The inventory is replaced even when the query failed.
                    mInventory = inv;
                    if (result.isFailure()) {
                        Log.e(TAG, "Failed to query inventory " + result);
                        getListener().onRestored(new ArrayList<Payment>());
                    } else {
                        Log.d(TAG, "Query inventory was succesful");
                        validatePaymentsAsync(inv, new MultiplePaymentsValidateListener() {
                            @Override
                            public void onPaymentsValidated(ArrayList<Payment> validatedPaymentsArray) {
                                getListener().onRestored(validatedPaymentsArray);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Restore purchased has failed with \"" + e.getMessage() + "\"");
            getListener().onRestored(new ArrayList<Payment>());
        }
    }

    /**
     * Re-checks owned purchases on a worker thread so synchronous validation does not block the
     * caller. For each configured product with a purchase whose payload matches, Google Play
     * purchase state 0 (purchased) marks it paid and collects it, 1 (canceled) reports onCanceled,
     * and 2 (refunded) reports onRefunded. Example: three products, one owned and one refunded
     * with matching payloads and one never bought, give one onRefunded call and onRestored with a
     * single payment.
     */
    private void validatePaymentsAsync(final Inventory inv, final MultiplePaymentsValidateListener multiplePaymentsValidateListener) {
        final boolean startedFromUIThread = Looper.myLooper() == Looper.getMainLooper();
        // A Handler created without a looper binds to the calling thread's looper, here the main
        // one, so the final result can be posted back to it.
        final Handler uiHandler = startedFromUIThread ? new Handler() : null;
        Thread validatePaymentsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Payment> validatedPayments = new ArrayList<Payment>();
                for (final ProductInfo productInfo : getProducts()) {
                    final Purchase purchase = inv.getPurchase(productInfo.getSku());
                    if (purchase != null && verifyDeveloperPayload(purchase)) {
                        switch (purchase.getPurchaseState()) {
                            case 0:
                                if (getEnableValidator()) {
                                    // Validation runs synchronously so each accepted payment is in
                                    // the list before onRestored is sent.
                                    PurchaseValidator.validatePurchaseSyncronously(getActivity(), purchase.getOriginalJson(),
                                            purchase.getSignature(), new PurchaseValidator.PurchaseValidatorDelegate() {
                                                @Override
                                                public void onPurchaseValidationError(String message, Exception e) {
                                                    Log.e(TAG, "Purchase validation error: " + message, e);
                                                    getListener().onCanceled(getPaymentInfo(productInfo), PaymentFacade.RESULT_ERROR);
                                                }

                                                @Override
                                                public void onPurchaseValidated(String data, String signature) {
                                                    productInfo.setIsPaid(true);
                                                    validatedPayments.add(getPaymentInfo(productInfo));
                                                }

                                                @Override
                                                public void onPurchaseInvalidated(String data, String signature, String error) {
                                                    getListener().onCanceled(getPaymentInfo(productInfo), PaymentFacade.RESULT_VERIFY_ERROR);
                                                }
                                            });
                                } else {
                                    productInfo.setIsPaid(true);
                                    validatedPayments.add(getPaymentInfo(productInfo));
                                }

                                break;
                            case 1:
                                // These per-product callbacks run on the worker thread, unlike the
                                // final onRestored when the restore began on the main thread.
                                getListener().onCanceled(getPaymentInfo(productInfo), PaymentFacade.RESULT_USER_CANCELED);
                                break;
                            case 2:
                                getListener().onRefunded(getPaymentInfo(productInfo));
                                break;
                        }
                    }
                }
                // Only onRestored is moved back to the UI thread, and only when the restore
                // started there; otherwise it is called from the worker thread.
                if (startedFromUIThread) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getListener().onRestored(validatedPayments);
                        }
                    });
                } else {
                    getListener().onRestored(validatedPayments);
                }
            }
        });
        validatePaymentsThread.start();
    }

    // Verifies that the developer payload of a purchase matches the payload
    // of the product it belongs to.
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        ProductInfo productInfo = findProductBySku(p.getSku());
        return productInfo != null && productInfo.getPayloads().equals(payload);
    }

    @Override
    public void enableDebugLogging() {
        // With a live helper the change goes straight to it; otherwise only the field changes.
        if (iabHelper != null)
            iabHelper.enableDebugLogging(true, TAG);
        else
            enableDebugLogging = true;
    }

    @Override
    public void disableDebugLogging() {
        if (iabHelper != null)
            iabHelper.enableDebugLogging(false, TAG);
        else
            enableDebugLogging = false;
    }

    @Override
    public void makePayment(ProductInfo product) {

        // The checks run in order: not initialized, SKU missing, already paid. Each cancels with
        // its own code and no purchase flow is started.
        if (!mInited) {
            getListener().onCanceled(getPaymentInfo(product), PaymentFacade.RESULT_BILLING_UNAVAILABLE);
            Log.e(TAG, "Billing not inited");
        } else if (product.getSku() == null) {
            getListener().onCanceled(getPaymentInfo(product), PaymentFacade.RESULT_PRODUCT_NOT_FOUND_IN_CONFIG);
        } else if (product.isPaid()) {
            getListener().onCanceled(getPaymentInfo(product), PaymentFacade.RESULT_ITEM_ALREADY_OWNED);
        } else {
            // Set before launching so the purchase listener can still find the product if it gets
            // no purchase.
            mLastPay = product;
            try {
                // The host activity must pass its results to handleActivityResult, or the
                // purchase listener never fires.
                iabHelper.launchPurchaseFlow(getActivity(), product.getSku(), PaymentFacade.REQUEST_CODE_GPLAY,
                        mPurchaseFinishedListener, product.getPayloads());
            } catch (Exception e) {
                Log.e(TAG, "Make payment failed due to reason \"" + e.getMessage() + "\"");
                // A launch that throws is reported as billing unavailable for the requested
                // product.
                getListener().onCanceled(getPaymentInfo(product), PaymentFacade.RESULT_BILLING_UNAVAILABLE);
            }
        }
    }

    /**
     * Starts from the configured name and SKU, then overlays store details and purchase data from
     * the inventory when present. Before init, with no inventory, only those three fields and the
     * billing name are filled.
     */
    @Override
    protected Payment getPaymentInfo(ProductInfo product) {
        Payment paymentResponse = new Payment();
        paymentResponse.setProductName(product.getName());
        paymentResponse.setBilling("billingGooglePlay");
        paymentResponse.setSku(product.getSku());

        // Google play fields
        if (mInventory != null) {

            if (mInventory.hasDetails(product.getSku())) {
                SkuDetails sd = mInventory.getSkuDetails(product.getSku());
                paymentResponse.setPrice(sd.getPrice());
                paymentResponse.setType(sd.getType());
                paymentResponse.setSku(sd.getSku());
                // Currency and amount are set only for a nonzero micro price. Example: 990000
                // micros becomes 990000 / 1000000f = 0.99.
                if (sd.getPriceAmountMicros() != 0) {
                    paymentResponse.setPriceCurrencyCode(sd.getPriceCurrencyCode());
                    paymentResponse.setPriceAmount(sd.getPriceAmountMicros() / 1000000f);
                }
            }

            // Order id, purchase time, JSON and signature are present only for SKUs the inventory
            // records as purchased.
            if (mInventory.hasPurchase(product.getSku())) {
                Purchase purchase = mInventory.getPurchase(product.getSku());
                paymentResponse.setDate(purchase.getPurchaseTime());
                paymentResponse.setOrderId(purchase.getOrderId());
                paymentResponse.setgPlayIAPPurchaseData(purchase.getOriginalJson());
                paymentResponse.setgPlayIAPPurchaseDataSignature(purchase.getSignature());
            }

        }
        return paymentResponse;
    }

    @Override
    protected void consumePurchase(final ProductInfo product) {
        try {
            // Consuming needs init and a recorded purchase; otherwise the listener gets
            // RESULT_BILLING_UNAVAILABLE with a payment holding only billing, SKU and name.
            if (mInited && mInventory.hasPurchase(product.getSku())) {
                final Payment paymentResponse = getPaymentInfo(product);
                iabHelper.consumeAsync(mInventory.getPurchase(product.getSku()),
                        new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                // A successful consume clears the paid flag and the inventory
                                // entry, so the same product can be bought again through
                                // makePayment.
                                if (result.isSuccess()) {
                                    product.setIsPaid(false);
                                    mInventory.erasePurchase(product.getSku());
                                    getListener().onConsume(paymentResponse);
                                } else {
                                    getListener().onCanceled(paymentResponse,
                                            result.getResponse());
                                }
                            }
                        });
            } else {
                final Payment paymentResponse = new Payment();
                paymentResponse.setBilling("billingGooglePlay");
                paymentResponse.setSku(product.getSku());
                paymentResponse.setProductName(product.getName());

                getListener().onCanceled(paymentResponse, PaymentFacade.RESULT_BILLING_UNAVAILABLE);
            }
        } catch (Exception e) {
            // Exceptions go through the purchase-finished listener with a null purchase, so the
            // reported product is taken from mLastPay rather than from the product being consumed.
            if (mPurchaseFinishedListener != null) {
                IabResult result = new IabResult(PaymentFacade.RESULT_BILLING_UNAVAILABLE,
                        "Billing unavailable");
                mPurchaseFinishedListener.onIabPurchaseFinished(result, null);
            }
        }
    }

    /**
     * The host activity must forward its onActivityResult here; exceptions from the helper are
     * logged and swallowed.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.e(TAG, "handleActivityResult failed");
        }
    }

    @Override
    protected void internalDestroy(Activity activity) {
        // Disposes only when an activity is supplied; once iabHelper is null, the debug logging
        // methods only update the field.
        if (iabHelper != null && activity != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Packs a Payment's store data under fixed keys; order id, data, signature and time are filled
     * only when getPaymentInfo found a purchase for the SKU.
     */
    @Override
    public Bundle getPurchaseBundle(Payment payment) {
        Bundle out = new Bundle();
        out.putString("PRODUCT_ID", payment.getSku());
        out.putString("ORDER_ID", payment.getOrderId());
        out.putString("DATA", payment.getgPlayIAPPurchaseData());
        out.putString("SIGNATURE", payment.getgPlayIAPPurchaseDataSignature());
        out.putLong("TIME", payment.getDate());
        return out;
    }

}
