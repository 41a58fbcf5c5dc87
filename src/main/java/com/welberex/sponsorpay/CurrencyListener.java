/*
 * Forwards SponsorPay reward callbacks to the game's native code through
 * GameView.nativeOnSponsorpayCurrency. The stored app id goes with each call, and a status code
 * separates the two paths: 0 for a reward and 100 for an error.
 */
package com.welberex.sponsorpay;

import android.util.Log;

import com.welberex.GameView;
import com.welberex.biglib.utils.sponsorpay.SponsorPayHelper;

// entry point for sponsorpay virtual currency awarding
public class CurrencyListener implements SponsorPayHelper.RewardListener {
     
    GameView mGameView = null;
    private String mStrAppId ;
     
    public CurrencyListener(String strAppId, GameView view){
        this.mStrAppId = strAppId;
        mGameView = view;
    }
     
        @Override
        public void onRewardReceived(double amount, String transactionId) {  
            Log.d(this.getClass().getSimpleName(), "SponsorPay reward mStrAppId = " + mStrAppId + " received: " + String.valueOf(amount));
            // A null transaction id becomes an empty string, so the native side never gets null
            // here.
            mGameView.nativeOnSponsorpayCurrency(0, mStrAppId, amount, transactionId != null? transactionId:"");
        }
 
        @Override
        public void onErrorOccured(String errorMessage) {    
            Log.d(this.getClass().getSimpleName(), "SponsorPay error recieved: " + errorMessage);
            // The error path sends a zero amount and an empty transaction id. The error message is
            // only logged.
            mGameView.nativeOnSponsorpayCurrency(100, mStrAppId, 0, "");
        }
         
}
