/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): loaded requests, valid until released.
 */
package com.google.android.gms.games.request;

import java.util.ArrayList;
import java.util.List;

public class GameRequestBuffer {
    private final List<GameRequest> requests;

    public GameRequestBuffer(List<GameRequest> requests) {
        this.requests = new ArrayList<GameRequest>(requests);
    }

    public int getCount() {
        return requests.size();
    }

    public GameRequest get(int position) {
        return requests.get(position);
    }

    public void release() {
        requests.clear();
    }
}
