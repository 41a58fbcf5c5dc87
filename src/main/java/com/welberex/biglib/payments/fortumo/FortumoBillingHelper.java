/*
 * Starts Fortumo payments and restores Fortumo non-consumable purchases for the shared billing
 * layer. The constructor stores the activity, listener, product list and Fortumo credentials, then
 * launches a background restore task. When that task finishes it calls back here, and this helper
 * tells the payment listener that initialisation is done. A payment is handed to
 * FortumoPaymentActivity through intent extras, and its result comes back under the Fortumo
 * request code.
 */
package com.welberex.biglib.payments.fortumo;

import android.app.Activity;
import android.content.Intent;

import com.welberex.biglib.payments.BillingConf;
import com.welberex.biglib.payments.BillingHelper;
import com.welberex.biglib.payments.Payment;
import com.welberex.biglib.payments.PaymentFacade;
import com.welberex.biglib.payments.PaymentListener;
import com.welberex.biglib.payments.ProductInfo;

public class FortumoBillingHelper extends BillingHelper implements FortumoRestorePurchaseTask.StatusTaskListener {
	/**
	 * Passed to the payment screen together with mService, and only when both are non-null.
	 */
	private String mAppSecret;
	private String mService;

    /**
     * constructs instance of billing helper and starts restoring non-consumable purchases
     * 
     * @param act
     *          instance of activity
     * @param listener
     *          instance of payment callback
     * @param conf
     *          billing configuration with products, app secret and service id
     */
    public FortumoBillingHelper(Activity act, PaymentListener listener, BillingConf conf) {
    	setActivity(act);
    	setListener(listener);
        setProducts(conf.getProducts());
        mAppSecret = conf.getAppSecret();
        mService = conf.getServiceId();
        // Must stay last, because the restore task reads the activity, products and listener set
        // above.
        restorePurchases();
    }

    @Override
    public void restorePurchases() {
        FortumoRestorePurchaseTask checkNonConsumableStatusTask = new FortumoRestorePurchaseTask(getActivity(), getProducts(), this, getListener());
        checkNonConsumableStatusTask.execute((Void) null);
    }

    public static String getBillingId() {
        return "Fortumo";
    }

    @Override
    public void makePayment(ProductInfo product) {
        Intent intent = new Intent(getActivity(), FortumoPaymentActivity.class);
        // A null product still opens the payment screen, just with no extras at all.
        if(product != null) {
            if (product.getName() != null)
                intent.putExtra("product_name_string", product.getName());

            if (product.getDisplayName() != null)
                intent.putExtra("display_string", product.getDisplayName());

            // Icon and credit multiplier are sent only when positive, so zero or a negative value
            // means not set.
            if (product.getIcon() > 0)
                intent.putExtra("icon_to_show", product.getIcon());

            if (product.getCreditMultiplier() > 0)
                intent.putExtra("creditsMultiplier", product.getCreditMultiplier());

            if (product.getSku() != null)
                intent.putExtra("sku", product.getSku());

            if (product.isConsumable()) {
                intent.putExtra("consumable", true);
            }

	        // The credentials travel as a pair: if either one is null, neither is sent.
	        if (mAppSecret != null && mService != null) {
		        intent.putExtra("secretKey", mAppSecret);
		        intent.putExtra("service", mService);
	        }
        }
        // The result comes back to the activity's onActivityResult.
        getActivity().startActivityForResult(intent, PaymentFacade.REQUEST_CODE_FORTUMO);
    }

    @Override
    protected void consumePurchase(ProductInfo product) {
        // empty for fortumo
    }

    @Override
    protected Payment getPaymentInfo(ProductInfo product) {
        Payment paymentInfo = new Payment();
        // Uses the same billing tag as restored payments, so both kinds of Payment look alike to
        // the listener.
        paymentInfo.setBilling("billingFortumo");
        paymentInfo.setProductName(product.getName());
        paymentInfo.setSku(product.getSku());
        return paymentInfo;
    }

    @Override
    protected void internalDestroy(Activity activity) {
        // empty for fortumo
    }

    @Override
    public void onStatusTaskComplete() {
        // Reached from the restore task after it has already delivered the restored payments, so
        // the listener always sees onRestored before onPaymentFacadeInitFinished.
        if (getListener() != null) {
            getListener().onPaymentFacadeInitFinished();
        }
    }

    @Override
    public void enableDebugLogging() {
        // do nothing
    }

    @Override
    public void disableDebugLogging() {
        // do nothing
    }
}
