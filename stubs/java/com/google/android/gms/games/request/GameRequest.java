/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): a request (gift or wish) another player
 * sent, with its payload.
 */
package com.google.android.gms.games.request;

public class GameRequest {
    public static final int TYPE_GIFT = 1;

    private final String requestId;
    private final int type;
    private final int status;
    private final byte[] data;

    public GameRequest(String requestId, int type, int status, byte[] data) {
        this.requestId = requestId;
        this.type = type;
        this.status = status;
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }
}
