/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): the outcome of a payment request, with its date and the price and
 * currency paid (null when nothing was paid).
 */
package com.fortumo.android;

import java.util.Date;

public class PaymentResponse {
    private final Date mDate = new Date();
    private final Double mPriceAmount;
    private final String mPriceCurrency;

    PaymentResponse(Double priceAmount, String priceCurrency) {
        mPriceAmount = priceAmount;
        mPriceCurrency = priceCurrency;
    }

    public Date getDate() {
        return mDate;
    }

    public Double getPriceAmount() {
        return mPriceAmount;
    }

    public String getPriceCurrency() {
        return mPriceCurrency;
    }
}
