/*
 * Stand-in for Fortumo's SDK (see Fortumo.java): the base activity that shows Fortumo's payment dialog and reports
 * its outcome. A request without service id and secret fails; otherwise the payment is billed only for a product a
 * test has set as bought (Fortumo.setPurchase), with the price and currency set there, and canceled for any other.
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
                PaymentResponse paid = Fortumo.bought(request.productName);
                if (request.serviceId == null || request.appSecret == null) {
                    onPaymentFailed(new PaymentResponse(null, null));
                } else if (paid != null) {
                    onPaymentSuccess(new PaymentResponse(paid.getPriceAmount(), paid.getPriceCurrency()));
                } else {
                    onPaymentCanceled(new PaymentResponse(null, null));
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
