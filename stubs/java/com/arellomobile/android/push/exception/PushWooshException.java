/*
 * Stand-in for Pushwoosh's Android SDK (a push service, not rebuilt): the error a failed push-service call reports.
 */
package com.arellomobile.android.push.exception;

public class PushWooshException extends Exception {
    public PushWooshException(String message) {
        super(message);
    }
}
