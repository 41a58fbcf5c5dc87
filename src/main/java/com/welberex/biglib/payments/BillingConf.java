/*
 * Bundles the parsed billing configuration: the product list and one Billing object. The getters
 * for billing type, secret, service id and public key all read through that object.
 */
package com.welberex.biglib.payments;

import java.util.ArrayList;

public class BillingConf {
	private ArrayList<ProductInfo> mProducts;
	/**
	 * Starts as a fresh Billing, so setBillingType and the credential getters work before any call
	 * to setBilling.
	 */
	private Billing mBilling = new Billing();
	public ArrayList<ProductInfo> getProducts() {
		return mProducts;
	}
	public void setProducts(ArrayList<ProductInfo> products) {
		this.mProducts = products;
	}
	
	public Billing.BillingType getBillingType() {
		return getBilling().getBilling();
	}
	
	public void setBillingType(Billing.BillingType billing) {
		getBilling().setBilling(billing);
	}
	
	public String getAppSecret() {
		return getBilling().getAppSecret();
	}
	
	public String getServiceId() {
		return getBilling().getServiceId();
	}
	
	public Billing getBilling() {
		return mBilling;
	}
	
	public void setBilling(Billing billing) {
		this.mBilling = billing;	
	}
	
	public String getPublicKey() {
		return getBilling().getPublicKey();
	}
}
