/*
 * Stand-in for Fiksu's install-tracking SDK (an ad-tracking service, not rebuilt): it only records that the
 * application initialised it.
 */
package com.fiksu.asotracking;

import android.app.Application;

public class FiksuTrackingManager {
    private static Application sApplication;

    public static void initialize(Application application) {
        sApplication = application;
    }
}
