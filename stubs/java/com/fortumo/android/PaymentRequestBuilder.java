/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): builds a PaymentRequest.
 */
package com.fortumo.android;

public class PaymentRequestBuilder {
    private String mServiceId, mAppSecret, mProductName, mDisplayString;
    private boolean mConsumable;

    public PaymentRequestBuilder setService(String serviceId, String appSecret) {
        mServiceId = serviceId;
        mAppSecret = appSecret;
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        mProductName = productName;
        return this;
    }

    public PaymentRequestBuilder setDisplayString(String displayString) {
        mDisplayString = displayString;
        return this;
    }

    public PaymentRequestBuilder setConsumable(boolean consumable) {
        mConsumable = consumable;
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(mServiceId, mAppSecret, mProductName, mDisplayString, mConsumable);
    }
}
