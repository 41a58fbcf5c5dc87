/*
 * Stand-in for Fortumo's Android SDK (mobile payments, a billing service): the calls the game's Fortumo billing
 * makes. Nothing is paid: a product counts as bought only after a test's own call to setPurchase.
 */
package com.fortumo.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class Fortumo {
    static final int MESSAGE_STATUS_BILLED = 2;
    static final int MESSAGE_STATUS_FAILED = 3;

    private static final Set<String> sBought = new HashSet<String>();

    /** Payment status of a non-consumable product on this device: billed (2) or failed (3). */
    public static int getNonConsumablePaymentStatus(Context context, String productName) {
        return isBought(productName) ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_FAILED;
    }

    /** A test's own call: the user has paid for the product. */
    public static synchronized void setPurchase(String productName) {
        sBought.add(productName);
    }

    static synchronized boolean isBought(String productName) {
        return sBought.contains(productName);
    }
}
