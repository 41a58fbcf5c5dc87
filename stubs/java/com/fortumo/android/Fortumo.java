/*
 * Stand-in for Fortumo's Android SDK (mobile payments, a billing service): the calls the game's Fortumo billing
 * makes. Nothing is paid: a product counts as bought only after a test's own call to setPurchase, which also gives
 * the price and currency the payment reports.
 */
package com.fortumo.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fortumo {
    static final int MESSAGE_STATUS_BILLED = 2;
    static final int MESSAGE_STATUS_FAILED = 3;

    private static final Map<String, PaymentResponse> sBought = new HashMap<String, PaymentResponse>();

    /** Payment status of a non-consumable product on this device: billed (2) or failed (3). */
    public static int getNonConsumablePaymentStatus(Context context, String productName) {
        return bought(productName) != null ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_FAILED;
    }

    /** A test's own call: the user has paid priceAmount in priceCurrency for the product. */
    public static synchronized void setPurchase(String productName, double priceAmount, String priceCurrency) {
        sBought.put(productName, new PaymentResponse(priceAmount, priceCurrency));
    }

    /** The paid payment for the product, or null when it is not bought. */
    static synchronized PaymentResponse bought(String productName) {
        return sBought.get(productName);
    }
}
