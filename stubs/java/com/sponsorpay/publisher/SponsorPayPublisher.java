/*
 * Stand-in for SponsorPay's Android SDK (an offer-wall and virtual-currency service, not rebuilt). The offer wall is
 * a web page (host offerwall.sponsorpay.example) opened for the session's app and user. The currency server is this
 * stand-in's own ledger: completeOffer books what a user earned (what a test or example sets, as the service does
 * when a user completes an offer); requestNewCoins answers the amount earned since the last request, or an error
 * when no session was started or it has no security token to check the answer with.
 */
package com.sponsorpay.publisher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SponsorPayPublisher {
    private static final Map<String, Double> UNPAID = new HashMap<>();
    private static final Map<String, String> LATEST_TRANSACTION = new HashMap<>();

    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
        SharedPreferences session = session(context);
        Uri page = Uri.parse("https://offerwall.sponsorpay.example/").buildUpon()
                .appendQueryParameter("appid", session.getString("app_id", ""))
                .appendQueryParameter("uid", session.getString("user_id", ""))
                .appendQueryParameter("stay_open", String.valueOf(shouldStayOpen)).build();
        // Hands the page to any viewer through ACTION_VIEW, whereas the SDK's intent opens its own
        // offer-wall activity. shouldStayOpen only becomes a query parameter here.
        return new Intent(Intent.ACTION_VIEW, page);
    }

    public static void requestNewCoins(Context context, final SPCurrencyServerListener listener) {
        SharedPreferences session = session(context);
        String appId = session.getString("app_id", null);
        String token = session.getString("security_token", null);
        Handler main = new Handler(Looper.getMainLooper());
        if (appId == null || token == null || token.isEmpty()) {
            final String error = appId == null ? "SponsorPay session not started" : "no security token";
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSPCurrencyServerError(error);
                }
            });
            return;
        }
        String key = appId + "/" + session.getString("user_id", null);
        final double delta;
        final String latest;
        // The ledger is static and kept only in memory, whereas the SDK asks SponsorPay's currency
        // server over the network.
        synchronized (UNPAID) {
            Double unpaid = UNPAID.remove(key);
            delta = unpaid == null ? 0 : unpaid;
            latest = LATEST_TRANSACTION.get(key);
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSPCurrencyDeltaOfCoinsResponseReceived(delta, latest);
            }
        });
    }

    /** The service's side: a user of an app completed an offer worth amount. */
    public static void completeOffer(String appId, String userId, double amount, String transactionId) {
        String key = appId + "/" + userId;
        synchronized (UNPAID) {
            Double unpaid = UNPAID.get(key);
            UNPAID.put(key, (unpaid == null ? 0 : unpaid) + amount);
            LATEST_TRANSACTION.put(key, transactionId);
        }
    }

    private static SharedPreferences session(Context context) {
        return context.getSharedPreferences("com.sponsorpay", Context.MODE_PRIVATE);
    }
}
