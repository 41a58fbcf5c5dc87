/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt): the result of a call, made and delivered to
 * its callback later on the main thread.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public class PendingResult<R> {
    private final Supplier<R> result;

    public PendingResult(Supplier<R> result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result.get());
            }
        });
    }
}
