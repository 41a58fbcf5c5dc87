/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt): the status code of a call's result.
 */
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
