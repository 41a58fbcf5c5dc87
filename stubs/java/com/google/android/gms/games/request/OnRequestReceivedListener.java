/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): hears of requests other players send.
 */
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {
    void onRequestReceived(GameRequest request);

    void onRequestRemoved(String requestId);
}
