/*
 * Stand-in for SponsorPay's Android SDK (an offer-wall and virtual-currency service, not rebuilt): what a request
 * for new currency reports back, on the main thread.
 */
package com.sponsorpay.publisher;

public interface SPCurrencyServerListener {
    /** latestTransactionId: the last transaction counted, null when the user never earned any. */
    void onSPCurrencyDeltaOfCoinsResponseReceived(double deltaOfCoins, String latestTransactionId);

    void onSPCurrencyServerError(String errorMessage);
}
