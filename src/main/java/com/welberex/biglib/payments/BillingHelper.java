/*
 * Base class for the provider-specific payment helpers. Subclasses do the real work of buying,
 * consuming, restoring, describing products and tearing down, and each of these takes a
 * ProductInfo. The name-based overloads resolve a name through findProduct over the shared product
 * list and then delegate. The helper keeps the current activity, its listener, the products, a
 * package name taken from the activity, and a validator flag that PaymentFacade pushes in. destroy
 * clears that state before subclass cleanup runs.
 */
package com.welberex.biglib.payments;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public abstract class BillingHelper {
	private String mPackage;
	private PaymentListener mListener;
	private Activity mActivity;
	private ArrayList<ProductInfo> mProducts;
	private boolean enableValidator;
	
	protected abstract Payment getPaymentInfo(ProductInfo productInfo);
	
	/**
	 * An unknown name makes findProduct return null, so getPaymentInfo must accept a null product.
	 */
	protected Payment getProductInfo(String productName) {
		return getPaymentInfo(findProduct(productName));
	}
	
	/**
	 * With a null product, the returned Payment carries only the billing string, and its sku and
	 * product name stay null.
	 */
	protected static Payment createPaymentResponse(ProductInfo productInfo, String billing) {
		Payment paymentResponse = new Payment();
		if (productInfo != null) {
			paymentResponse.setSku(productInfo.getSku());
			paymentResponse.setProductName(productInfo.getName());
		}
		paymentResponse.setBilling(billing);
				
		return paymentResponse;
	}
	
	protected abstract void makePayment(ProductInfo productInfo);
	
	protected void makePayment(String productName) {
		makePayment(findProduct(productName));
	}
	
	protected ArrayList<ProductInfo> getProducts() {
		return mProducts;
	}

	protected void setProducts(ArrayList<ProductInfo> products) {
		mProducts = products;
	}

	protected PaymentListener getListener() {
		return mListener;
	}

	protected void setListener(PaymentListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Linear scan that returns the first product whose name equals the argument. It throws
	 * NullPointerException when the list is null, which is the case after destroy, or when a
	 * product has a null name.
	 */
	protected ProductInfo findProduct(String productName) {
		for (ProductInfo productInfo: mProducts) {
			if (productInfo.getName().equals(productName)) {
				return productInfo;
			}
		}
		return null;
	}
	
	protected Activity getActivity() {
		return mActivity;
	}
	
	/**
	 * mPackage always follows the activity. A null activity gives an empty string rather than
	 * null.
	 */
	protected void setActivity(Activity activity) {
		this.mActivity = activity;
		if (activity != null) {
			this.mPackage = mActivity.getPackageName();
		} else {
			this.mPackage = "";
		}
	}
	
	/**
	 * The fields are cleared first. internalDestroy therefore receives the activity as a
	 * parameter, because getActivity already returns null at that point.
	 */
	protected void destroy(Activity activity) {
		setActivity(null);
		setListener(null);
		setProducts(null);
		internalDestroy(activity);
	}
	
	protected abstract void internalDestroy(Activity activity);
	
    public String getPackage() {
		return mPackage;
	}

	public void consumePurchase(String productName) {
		consumePurchase(findProduct(productName));
	}
	
	public void setPackage(String packageName) {
		this.mPackage = packageName;
	}
	
	protected abstract void consumePurchase(ProductInfo productInfo);
	
	protected abstract void restorePurchases();
	
	/**
	 * Like findProduct, but it matches on sku and reads the list through getProducts(). The first
	 * match wins, and null is returned when nothing matches.
	 */
	public ProductInfo findProductBySku(String sku) {
		for (ProductInfo productInfo : getProducts()) {
			if (productInfo.getSku().equals(sku)) {
				return productInfo;
			}
		}
		return null;	
	}

	public void setEnableValidator(boolean enableValidator) {
		this.enableValidator = enableValidator;
	}
	
	/**
	 * The base version always returns an empty Bundle, whatever payment is passed in.
	 */
	public Bundle getPurchaseBundle(Payment paymentResponse) {
		return new Bundle();
	}
	
	public boolean getEnableValidator() {
		return enableValidator;
	}
	
	public abstract void enableDebugLogging();
	public abstract void disableDebugLogging();
}
