/*
 * Serializable record of one purchase result, so that it can travel inside an Intent.
 * PaymentFacade reads it from the EXTRA_PAYMENT_RESPONSE extra for Fortumo results and hands it to
 * PaymentListener. It holds the product name and sku, the billing string, date, type, price text,
 * numeric amount with its currency code, an order id, and the Google Play purchase data with its
 * signature. All fields are plain values set through setters, and there is no validation.
 */
package com.welberex.biglib.payments;

import java.io.Serializable;

public class Payment implements Serializable {
	/**
	 * Fixed serialization version. Changing it stops Payments serialized under the old value from
	 * being deserialized.
	 */
	private static final long serialVersionUID = -4380706002627586254L;
	private String mProductName;
	private String mSku;
	/**
	 * Receives the billing string that createPaymentResponse was given.
	 */
	private String mBilling;
	private long mDate;
	private String mType;
	/**
	 * Price kept as text. The numeric priceAmount and priceCurrencyCode are the values
	 * PaymentFacade passes to revenue tracking.
	 */
	private String mPrice;
	private String priceCurrencyCode;
	private float priceAmount;
	private String orderId;

	private String gPlayIAPPurchaseData;
	private String gPlayIAPPurchaseDataSignature;

	public String getProductName() {
		return mProductName;
	}
	public void setProductName(String productName) {
		this.mProductName = productName;
	}
	public String getSku() {
		return mSku;
	}
	/**
	 * Stores the sku. toString labels the same value "productId".
	 */
	public void setSku(String productId) {
		this.mSku = productId;
	}
	public String getBilling() {
		return mBilling;
	}
	public void setBilling(String billing) {
		this.mBilling = billing;
	}
	public long getDate() {
		return mDate;
	}
	public void setDate(long date) {
		this.mDate = date;
	}
	public String getType() {
		return mType;
	}
	public void setType(String type) {
		this.mType = type;
	}
	public String getPrice() {
		return mPrice;
	}
	public void setPrice(String price) {
		this.mPrice = price;
	}
	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
	public void setPriceCurrencyCode(String priceCurrencyCode) {
		this.priceCurrencyCode = priceCurrencyCode;
	}
	public float getPriceAmount() {
		return priceAmount;
	}
	public void setPriceAmount(float priceAmount) {
		this.priceAmount = priceAmount;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	@Override
	public String toString() {
		// Prints every field, including the purchase data and signature. Numbers are shown through
		// String.valueOf.
		return ("{ProductName: " + mProductName + ", "
								+ "billing: " + mBilling + ", "
								+ "type: " + mType + ", "
								+ "productId: " + mSku + ", "
								+ "price: " + mPrice + ", "
								+ "priceAmount: " + String.valueOf(priceAmount) + ", "
								+ "priceCurrencyCode: " + priceCurrencyCode + ", "
								+ "orderId: " + orderId + ", "
								+ "date: " + String.valueOf(mDate)
								+ ", gPlayPurchaseData: " + gPlayIAPPurchaseData 
								+ ", gPlaySignature: " + gPlayIAPPurchaseDataSignature
								+ "}");
		}
	
	
	/**
	 * The lowercase "g" after "get" is part of these accessor names, so renaming them changes the
	 * public API.
	 */
	public String getgPlayIAPPurchaseData() {
		return gPlayIAPPurchaseData;
	}
	public void setgPlayIAPPurchaseData(String gPlayIAPPurchaseData) {
		this.gPlayIAPPurchaseData = gPlayIAPPurchaseData;
	}
	public String getgPlayIAPPurchaseDataSignature() {
		return gPlayIAPPurchaseDataSignature;
	}
	public void setgPlayIAPPurchaseDataSignature(
			String gPlayIAPPurchaseDataSignature) {
		this.gPlayIAPPurchaseDataSignature = gPlayIAPPurchaseDataSignature;
	}
}
