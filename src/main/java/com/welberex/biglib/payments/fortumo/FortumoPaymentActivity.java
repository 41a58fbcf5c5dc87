package com.welberex.biglib.payments.fortumo;

import android.content.Intent;
import android.os.Bundle;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.welberex.biglib.payments.Payment;
import com.welberex.biglib.payments.PaymentFacade;

/**
 * Makes one payment through Fortumo's SDK with the product extras FortumoBillingHelper puts, and
 * returns the Payment in PaymentFacade.EXTRA_PAYMENT_RESPONSE with PaymentFacade.RESULT_OK, or
 * with RESULT_USER_CANCELED / RESULT_ERROR when it was canceled or failed.
 */
public class FortumoPaymentActivity extends PaymentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        makePayment(new PaymentRequestBuilder()
                .setService(intent.getStringExtra("service"), intent.getStringExtra("secretKey"))
                .setProductName(intent.getStringExtra("product_name_string"))
                .setDisplayString(intent.getStringExtra("display_string"))
                .setConsumable(intent.getBooleanExtra("consumable", false))
                .build());
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse response) {
        finishWith(PaymentFacade.RESULT_OK, response);
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse response) {
        finishWith(PaymentFacade.RESULT_USER_CANCELED, response);
    }

    @Override
    protected void onPaymentFailed(PaymentResponse response) {
        finishWith(PaymentFacade.RESULT_ERROR, response);
    }

    private void finishWith(int resultCode, PaymentResponse response) {
        Payment payment = new Payment();
        payment.setBilling(PaymentFacade.BILLING_FORTUMO);
        payment.setProductName(getIntent().getStringExtra("product_name_string"));
        payment.setSku(getIntent().getStringExtra("sku"));
        payment.setDate(response.getDate().getTime());
        payment.setPriceCurrencyCode(response.getPriceCurrency());
        if (response.getPriceAmount() != null)
            payment.setPriceAmount(response.getPriceAmount().floatValue());
        setResult(resultCode, new Intent().putExtra(PaymentFacade.EXTRA_PAYMENT_RESPONSE, payment));
        finish();
    }
}
