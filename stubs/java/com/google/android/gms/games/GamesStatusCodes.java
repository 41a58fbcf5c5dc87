/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): status codes of games results.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
}
