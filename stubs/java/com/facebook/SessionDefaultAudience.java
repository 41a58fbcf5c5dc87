/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): who sees what the app publishes.
 */
package com.facebook;

/**
 * Only FRIENDS is defined here, whereas the SDK's enum also has NONE, ONLY_ME and EVERYONE.
 */
public enum SessionDefaultAudience {
    FRIENDS
}
