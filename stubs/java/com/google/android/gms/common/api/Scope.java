/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt): an OAuth scope a GoogleApiClient asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {
}
