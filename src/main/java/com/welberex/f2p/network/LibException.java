/*
 * Checked exception thrown by the network code, with an optional cause such as the underlying
 * IOException or JSONException.
 */
package com.welberex.f2p.network;

/**
 * A request that could not be sent or whose answer could not be used.
 */
public class LibException extends Exception {
    private static final long serialVersionUID = 1L;

    public LibException(String message) {
        super(message);
    }

    public LibException(String message, Throwable cause) {
        super(message, cause);
    }
}
