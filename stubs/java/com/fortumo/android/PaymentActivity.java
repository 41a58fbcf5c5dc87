/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): the base activity that shows Fortumo's payment dialog and reports
 * its outcome. A request without service id and secret fails; otherwise the payment is billed only for a product a
 * test has set as bought (Fortumo.setPurchase), and canceled for any other.
 */
package com.fortumo.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PaymentActivity extends Activity {

    protected void makePayment(final PaymentRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (request.serviceId == null || request.appSecret == null) {
                    onPaymentFailed(new PaymentResponse());
                } else if (Fortumo.isBought(request.productName)) {
                    onPaymentSuccess(new PaymentResponse());
                } else {
                    onPaymentCanceled(new PaymentResponse());
                }
            }
        });
    }

    protected void onPaymentSuccess(PaymentResponse response) {
    }

    protected void onPaymentCanceled(PaymentResponse response) {
    }

    protected void onPaymentFailed(PaymentResponse response) {
    }
}
