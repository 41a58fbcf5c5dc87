/*
 * Callbacks through which the billing code reports purchase, cancel, restore, consume, refund and
 * init outcomes.
 */
package com.welberex.biglib.payments;

import java.util.ArrayList;

public interface PaymentListener {
	void onPurchased(Payment paymentResponse);
	/**
	 * paymentResponse is null when the activity result carried no data. responseCode holds the raw
	 * resultCode.
	 */
	void onCanceled(Payment paymentResponse, int responseCode);	
	void onRestored(ArrayList<Payment> restoredItems);
	void onConsume(Payment paymentResponse);
	void onRefunded(Payment paymentResponse);
	
	void onPaymentFacadeInitFailed(int resultCode);
	void onPaymentFacadeInitFinished();
}
