/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): the methods of a graph request.
 */
package com.facebook;

public enum HttpMethod {
    /**
     * No DELETE, unlike the SDK's enum.
     */
    GET, POST
}
