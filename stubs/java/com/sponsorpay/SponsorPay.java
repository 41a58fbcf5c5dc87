/*
 * Stand-in for SponsorPay's Android SDK (an offer-wall and virtual-currency service, not rebuilt): start keeps the
 * session (app id, user id, security token) on the device for the publisher calls (see SponsorPayPublisher).
 */
package com.sponsorpay;

import android.content.Context;

public class SponsorPay {
    public static void start(String appId, String userId, String securityToken, Context context) {
        context.getSharedPreferences("com.sponsorpay", Context.MODE_PRIVATE).edit()
                .putString("app_id", appId).putString("user_id", userId)
                .putString("security_token", securityToken).commit();
    }
}
