/*
 * Stand-in for the Facebook Android SDK 3.x WebDialog (a sign-in service's dialog, not rebuilt). Shown, it stands
 * for the web dialog of `action`: on the next turn of the main loop its user sends it, which posts the params to
 * the graph edge me/<action> (see com.facebook.Request), and the listener gets the answer's fields as values.
 * A graph error, or a cancel (back key) before that, reaches the listener as a FacebookException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Map;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final Session session;
        private final String action;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * There is no check here that the session is open, whereas the SDK's builder throws a
         * FacebookException for a session that is not. Here the dialog fails only once its post
         * gets the graph's error.
         */
        public Builder(Context context, Session session, String action, Bundle params) {
            this.context = context;
            this.session = session;
            this.action = action;
            this.params = params;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    private final Builder builder;
    private boolean completed;

    private WebDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // The SDK reports a cancel as a FacebookOperationCanceledException, a subclass,
                // whereas here it is a plain FacebookException.
                complete(null, new FacebookException("User canceled the dialog."));
            }
        });
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isShowing()) {
                    return;
                }
                RequestBatch send = new RequestBatch();
                send.add(new Request(builder.session, "me/" + builder.action, builder.params, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        if (response.getError() != null) {
                            complete(null, new FacebookException(response.getError().toString()));
                            return;
                        }
                        Bundle values = new Bundle();
                        for (Map.Entry<String, Object> field : response.getGraphObject().asMap().entrySet()) {
                            values.putString(field.getKey(), field.getValue().toString());
                        }
                        complete(values, null);
                    }
                }));
                send.executeAsync();
            }
        });
    }

    private void complete(Bundle values, FacebookException error) {
        if (!completed) {
            completed = true;
            dismiss();
            if (builder.listener != null) {
                builder.listener.onComplete(values, error);
            }
        }
    }
}
