/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): result codes of the games activities.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
