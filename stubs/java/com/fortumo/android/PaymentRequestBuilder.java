/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): builds a PaymentRequest.
 */
package com.fortumo.android;

public class PaymentRequestBuilder {
    private String mServiceId, mAppSecret, mProductName;

    public PaymentRequestBuilder setService(String serviceId, String appSecret) {
        mServiceId = serviceId;
        mAppSecret = appSecret;
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        mProductName = productName;
        return this;
    }

    /** The text of the payment dialog; the stand-in shows none. */
    public PaymentRequestBuilder setDisplayString(String displayString) {
        return this;
    }

    /** Whether the product can be bought again; the stand-in pays only what a test set (Fortumo.setPurchase). */
    public PaymentRequestBuilder setConsumable(boolean consumable) {
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(mServiceId, mAppSecret, mProductName);
    }
}
