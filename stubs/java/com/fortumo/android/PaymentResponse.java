/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): the outcome of a payment request.
 */
package com.fortumo.android;

import java.util.Date;

public class PaymentResponse {
    private final int mBillingStatus;
    private final String mProductName;
    private final Date mDate = new Date();

    PaymentResponse(int billingStatus, String productName) {
        mBillingStatus = billingStatus;
        mProductName = productName;
    }

    public int getBillingStatus() {
        return mBillingStatus;
    }

    public String getProductName() {
        return mProductName;
    }

    public Date getDate() {
        return mDate;
    }
}
