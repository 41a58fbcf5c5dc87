/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): a payment request as PaymentRequestBuilder makes it.
 */
package com.fortumo.android;

public class PaymentRequest {
    final String serviceId, appSecret, productName;

    PaymentRequest(String serviceId, String appSecret, String productName) {
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.productName = productName;
    }
}
