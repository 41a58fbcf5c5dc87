/*
 * Static entry point to payments. init parses the config once, caches it, and creates a single
 * helper for the active provider. Later calls delegate to that helper, and handlePayResponse
 * routes activity results to it by request code. The helper, the cached config and the validator
 * flag are shared static state across all callers. init must run before any method that uses the
 * helper, because those methods dereference it without a null check.
 */
package com.welberex.biglib.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welberex.biglib.facades.AnalyticsFacade;
import com.welberex.biglib.payments.fortumo.FortumoBillingHelper;
import com.welberex.biglib.payments.googleplay.iabhelper.PlayBillingHelper;

import java.util.ArrayList;

public class PaymentFacade {

	/**
	 * Request codes used to start the provider's purchase activity. handlePayResponse claims only
	 * results that carry one of them.
	 */
	public static final int REQUEST_CODE_GPLAY = 10001;
	public static final int REQUEST_CODE_FORTUMO = 10002;

	/**
	 * Intent extra key under which the Fortumo result returns a serialized Payment.
	 */
	public static final String EXTRA_PAYMENT_RESPONSE = "com.welberex.biglib.BillingResponseHandler.paymentResponse";

	/**
	 * Result codes passed to PaymentListener.onCanceled as responseCode and compared against
	 * resultCode in handlePayResponse.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4; // Requested product is
															// not available for
															// purchase
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7; // Failure to
															// purchase since
															// item is already
															// owned
	public static final int RESULT_ITEM_NOT_OWNED = 8; // Failure to consume
														// since item is not
														// owned
	public static final int RESULT_VERIFY_ERROR = -1;
	public static final int RESULT_PRODUCT_NOT_FOUND_IN_CONFIG = -2;

	public static final String BILLING_PLAY = "billingGooglePlay";
	public static final String BILLING_FORTUMO = "billingFortumo";

	/**
	 * Shared by every caller and kept across activities. init on a later activity only swaps the
	 * activity and listener in.
	 */
	private static BillingHelper mBillingHelper = null;
	private static BillingConf billingConfig = null;
	private static boolean enableValidator = false;

	/**
	 * First call: the config is parsed if not yet cached, and a FORTUMO type yields a
	 * FortumoBillingHelper while GOOGLE_PLAY yields a PlayBillingHelper. With any other type no
	 * helper is created. Later calls reuse the existing helper.
	 */
	public static void init(Activity activity, PaymentListener listener) {
		if (mBillingHelper != null) {
			mBillingHelper.setActivity(activity);
			mBillingHelper.setListener(listener);
		} else {
			if (billingConfig == null)
				billingConfig = ParserHelper.parseConfig(activity);
			Billing.BillingType billingType = billingConfig.getBillingType();
			if (billingType == Billing.BillingType.FORTUMO)
				mBillingHelper = new FortumoBillingHelper(activity, listener,
						billingConfig);
			if (billingType == Billing.BillingType.GOOGLE_PLAY)
				mBillingHelper = new PlayBillingHelper(activity, listener,
						billingConfig);
			// Pushes in a validator flag that was stored before the helper existed.
			setEnableValidator(enableValidator);
		}
	}

	/**
	 * Works without init: it only needs the config, which is parsed here if not yet cached. It
	 * returns "" when no provider type matches.
	 */
	public static String getBillingId(Activity activity) {
		if (billingConfig == null)
			billingConfig = ParserHelper.parseConfig(activity);
		Billing.BillingType billingType = billingConfig.getBillingType();
		if (billingType == Billing.BillingType.FORTUMO)
			return FortumoBillingHelper.getBillingId();
		if (billingType == Billing.BillingType.GOOGLE_PLAY)
			return PlayBillingHelper.getBillingId();
		return "";
	}

	/**
	 * The flag is remembered even when no helper exists yet, and init applies it later.
	 */
	public static void setEnableValidator(boolean mEnableValidator) {
		enableValidator = mEnableValidator;
		if (mBillingHelper != null)
			mBillingHelper.setEnableValidator(enableValidator);
	}

	/**
	 * Each name is used as both name and sku; for example {"coins"} yields one product whose name
	 * and sku are both "coins". The parsed product list in the cached config is replaced.
	 */
	public static void setProducts(Context context, String[] productNames) {
		ArrayList<ProductInfo> productsArrayList = new ArrayList<ProductInfo>();
		for (String productName : productNames) {
			ProductInfo productInfo = new ProductInfo();
			productInfo.setName(productName);
			productInfo.setSku(productName);
			productsArrayList.add(productInfo);
		}
		if (billingConfig == null)
			billingConfig = ParserHelper.parseConfig(context);
		billingConfig.setProducts(productsArrayList);
	}

	public static Payment getProductInfo(String productName) {
		// Like the delegating methods below, this throws NullPointerException if init has not
		// created a helper.
		return mBillingHelper.getProductInfo(productName);
	}

	public static ArrayList<ProductInfo> getProducts() {
		return mBillingHelper.getProducts();
	}

	public static void makePayment(String productName) {
		mBillingHelper.makePayment(productName);
	}

	public static void restorePurchases() {
		mBillingHelper.restorePurchases();
	}

	public static boolean isPaid(String sku) {
		// Looks the argument up by product name through findProduct, not by sku. An unknown name
		// returns false.
		ProductInfo inAppSku = mBillingHelper.findProduct(sku);
		if (inAppSku != null)
			return inAppSku.isPaid();
		else
			return false;
	}

	public static void consumePurchase(String productName) {
		mBillingHelper.consumePurchase(productName);
	}

	public static Bundle getPurchaseBundle(Payment paymentResponse) {
		return mBillingHelper.getPurchaseBundle(paymentResponse);
	}

	/**
	 * Returns true when the result belonged to billing and was passed on. Example: requestCode
	 * 10002 with resultCode 0 tracks revenue and calls onPurchased. Request 10001 while the helper
	 * is a Fortumo helper falls through and returns false.
	 */
	public static boolean handlePayResponse(Intent responseData,
			int requestCode, int resultCode) {

		if (requestCode == REQUEST_CODE_FORTUMO
				|| requestCode == REQUEST_CODE_GPLAY) {
			Log.d("PaymentFacade", "Start handle purchase");

			Log.d("PaymentFacade", "onActivityResult(" + requestCode + ","
					+ resultCode + "," + responseData);

			// A result without data is reported as a cancellation with a null payment.
			if (responseData == null) {
				Log.d("PaymentFacade", "ResponseData is null");
				mBillingHelper.getListener().onCanceled(null, resultCode);
				return true;
			}

			if (requestCode == REQUEST_CODE_FORTUMO) {
				Log.i("PaymentFacade", "Is fortumo purchase");
				Payment paymentResponse = (Payment) responseData
						.getSerializableExtra(EXTRA_PAYMENT_RESPONSE);

				// resultCode is compared with this class's RESULT_OK, which is 0. Any other code
				// goes to onCanceled together with the deserialized payment.
				if (resultCode == RESULT_OK) {
					AnalyticsFacade.trackRevenue(
							paymentResponse.getPriceCurrencyCode(),
							paymentResponse.getPriceAmount());
					mBillingHelper.getListener().onPurchased(paymentResponse);
				} else {
					mBillingHelper.getListener().onCanceled(paymentResponse,
							resultCode);
				}
				return true;
			} else if (requestCode == REQUEST_CODE_GPLAY
					&& (mBillingHelper instanceof PlayBillingHelper)) {
				((PlayBillingHelper) mBillingHelper).handleActivityResult(
						requestCode, resultCode, responseData);
				return true;
			}
		}

		return false;
	}

	/**
	 * The helper itself is kept, so a later init reuses it. After destroy its products, listener
	 * and activity are null until init or setProducts runs again.
	 */
	public static void destroy(Activity activity) {
		if (mBillingHelper != null)
			mBillingHelper.destroy(activity);
	}

	public static void enableDebugLogging() {
		mBillingHelper.enableDebugLogging();
	}

	public static void disableDebugLogging() {
		mBillingHelper.disableDebugLogging();
	}

}
