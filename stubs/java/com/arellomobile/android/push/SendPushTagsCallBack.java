/*
 * Stand-in for Pushwoosh's Android SDK (a push service, not rebuilt): what PushManager.sendTags reports back.
 */
package com.arellomobile.android.push;

import com.arellomobile.android.push.exception.PushWooshException;

import java.util.Map;

public interface SendPushTagsCallBack {
    void taskStarted();

    /** skippedTags: the tags the service did not take (none here). */
    void onSentTagsSuccess(Map<String, String> skippedTags);

    void onSentTagsError(PushWooshException e);
}
