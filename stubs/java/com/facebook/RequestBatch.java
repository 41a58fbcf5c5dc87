/*
 * Stand-in for the Facebook Android SDK 3.x (a sign-in service, not rebuilt): requests sent together to the graph
 * (see Request); a later request may name an earlier one's result. The callbacks come, in order, later on the
 * main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestBatch {
    private final List<Request> requests = new ArrayList<Request>();

    public boolean add(Request request) {
        return requests.add(request);
    }

    public void executeAsync() {
        final List<Request> batch = new ArrayList<Request>(requests);
        // Every request of the batch runs here on the main thread, one after another, whereas the
        // SDK sends the whole batch in one call from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, GraphObject> named = new HashMap<String, GraphObject>();
                List<Response> responses = new ArrayList<Response>();
                for (Request request : batch) {
                    Response response = request.run(named);
                    if (request.batchEntryName != null && response.getError() == null) {
                        named.put(request.batchEntryName, response.getGraphObject());
                    }
                    responses.add(response);
                }
                for (int i = 0; i < batch.size(); i++) {
                    if (batch.get(i).callback != null) {
                        batch.get(i).callback.onCompleted(responses.get(i));
                    }
                }
            }
        });
    }
}
