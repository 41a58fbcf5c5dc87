/*
 * Stand-in for Google Play games services (a sign-in service, not rebuilt): the requests API (Games.Requests).
 */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.Set;

public interface Requests {
    interface LoadRequestsResult {
        Status getStatus();

        GameRequestBuffer getRequests(int type);
    }

    interface UpdateRequestsResult {
        Set<String> getRequestIds();

        int getRequestOutcome(String requestId);
    }

    Intent getSendIntent(GoogleApiClient client, int type, byte[] payload, int requestLifetimeDays, Bitmap icon, String description);

    PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, int types, int sortOrder);

    /**
     * Returns nothing here, whereas Play games services returns a PendingResult of
     * UpdateRequestsResult for the dismissal.
     */
    void dismissRequest(GoogleApiClient client, String requestId);

    PendingResult<UpdateRequestsResult> acceptRequests(GoogleApiClient client, List<String> requestIds);

    void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener);
}
