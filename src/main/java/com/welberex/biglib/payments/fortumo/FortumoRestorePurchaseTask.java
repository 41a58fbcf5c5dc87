/*
 * Checks off the main thread which non-consumable products Fortumo reports as paid, marks those
 * products as paid, and reports them as a list of Payment objects. On completion the order is
 * fixed: the payment listener gets the restored list first, then the status listener is told the
 * task is done.
 */
package com.welberex.biglib.payments.fortumo;

import android.content.Context;
import android.os.AsyncTask;

import com.welberex.biglib.payments.Payment;
import com.welberex.biglib.payments.PaymentListener;
import com.welberex.biglib.payments.ProductInfo;
import com.fortumo.android.Fortumo;

import java.util.ArrayList;

public class FortumoRestorePurchaseTask extends AsyncTask<Void, Void, ArrayList<Payment>> {
    private ArrayList<ProductInfo> mProducts;
    private StatusTaskListener mListener;
    private Context mContext;
    private PaymentListener mPaymentListener;

    public interface StatusTaskListener {
        void onStatusTaskComplete();
    }

    public FortumoRestorePurchaseTask(Context context, ArrayList<ProductInfo> products, StatusTaskListener listener, PaymentListener paymentListener) {
        mContext = context;
        mProducts = products;
        mListener = listener;
        mPaymentListener = paymentListener;
    }

    @Override
    protected ArrayList<Payment> doInBackground(Void... voids) {
        // Stays empty, never null, when there are no products or none of them are paid.
        ArrayList<Payment> paymentsArray = new ArrayList<Payment>();
        if (mProducts != null) {
            for (ProductInfo product : mProducts) {
                // Consumable products are skipped, and only non-consumables are looked up by
                // product name.
                if (!product.isConsumable()) {
                    int paymentStatus = Fortumo.getNonConsumablePaymentStatus(mContext, product.getName());
                    // status 2 marks the product as paid
                    if (paymentStatus == 2) {
                        // Changes the ProductInfo inside the list passed to the constructor, so
                        // holders of that list see the paid flag.
                        product.setIsPaid(true);
                        // save Payment into a list
                        Payment payment = new Payment();
                        // Only the billing tag and product name are filled in; no SKU is set here.
                        payment.setBilling("billingFortumo");
                        payment.setProductName(product.getName());
                        paymentsArray.add(payment);
                    }
                }
            }
        }
        return paymentsArray;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(ArrayList<Payment> paymentsArray) {
        // AsyncTask runs this on the main thread after doInBackground, so both listeners may touch
        // the UI.
        super.onPostExecute(paymentsArray);
        if (mPaymentListener != null) {
            mPaymentListener.onRestored(paymentsArray);
        }
        if (mListener != null) {
            mListener.onStatusTaskComplete();
        }
    }
}
