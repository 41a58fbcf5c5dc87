/*
 * Per-product record. findProduct locates products by name and findProductBySku by sku. The parser
 * fills sku, display name, icon, credit multiplier, consumability and payloads from the
 * product_conf entries for the active provider.
 */
package com.welberex.biglib.payments;

public class ProductInfo {
	private String mName;
	/**
	 * Stays 0 when credit_multiplier is absent, and also when the provider is not Fortumo.
	 */
	private double mCreditMultiplier;
	/**
	 * Integer parsed from the icon attribute. It is 0 when the attribute is absent.
	 */
	private int mIcon;
	private boolean mConsumable;
	/**
	 * Not set by the parser. PaymentFacade.isPaid reads it.
	 */
	private boolean mIsPaid;
	private String mSku;
	private String mDisplayName;
	/**
	 * Defaults to an empty string, not null, so a product without a payloads attribute still
	 * returns a non-null value.
	 */
	private String mPayloads = "";
	
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public double getCreditMultiplier() {
		return mCreditMultiplier;
	}
	public void setCreditMultiplier(double creditMultiplier) {
		this.mCreditMultiplier = creditMultiplier;
	}
	public int getIcon() {
		return mIcon;
	}
	public void setIcon(int icon) {
		this.mIcon = icon;
	}
	public boolean isConsumable() {
		return mConsumable;
	}
	public void setConsumable(boolean consumable) {
		this.mConsumable = consumable;
	}
	public boolean isPaid() {
		return mIsPaid;
	}
	public void setIsPaid(boolean isPaid) {
		this.mIsPaid = isPaid;
	}
	public String getSku() {
		return mSku;
	}
	public void setSku(String sku) {
		this.mSku = sku;
	}
	public String getDisplayName() {
		return mDisplayName;
	}
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
	public String getPayloads() {
		return mPayloads;
	}
	public void setPayloads(String payloads) {
		this.mPayloads = payloads;
	}
}
