/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): the outcome of a payment request, with its date.
 */
package com.fortumo.android;

import java.util.Date;

public class PaymentResponse {
    private final Date mDate = new Date();

    PaymentResponse() {
    }

    public Date getDate() {
        return mDate;
    }
}
