/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): how the login is shown.
 */
package com.facebook;

/**
 * Only SSO_WITH_FALLBACK is defined here, whereas the SDK also has SSO_ONLY and SUPPRESS_SSO.
 */
public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
