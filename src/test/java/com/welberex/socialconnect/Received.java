/*
 * Keeps every bundle a callback receives, so tests can check the latest result's success flag in
 * PARAM_0 and its payload in PARAM_1.
 */
package com.welberex.socialconnect;

import android.os.Bundle;

import com.welberex.JNICallback;

import java.util.ArrayList;
import java.util.List;

/** The engine's callback object as the tests hand it in: keeps each result bundle. */
class Received extends JNICallback {
    final List<Bundle> bundles = new ArrayList<Bundle>();

    Received() {
        // Every instance passes 0 to the JNICallback constructor.
        super(0);
    }

    @Override
    public void InvokeMe(Bundle bundle) {
        bundles.add(bundle);
    }

    /**
     * Throws IndexOutOfBoundsException when no result has arrived yet, so ok and payload may only
     * be called after at least one result.
     */
    Bundle last() {
        return bundles.get(bundles.size() - 1);
    }

    boolean ok() {
        return last().getBoolean("PARAM_0");
    }

    Bundle payload() {
        return last().getBundle("PARAM_1");
    }
}
