/*
 * Records every callback as one string made of the event name and its values, separated by spaces,
 * in arrival order; the tests read and clear the list with take.
 */
package com.my.android.adman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An app's listener that writes down each event it gets, with its values. */
public class Events extends AdmanListener {
    public final List<String> list = new ArrayList<String>();

    private void add(String event, Object... values) {
        StringBuilder s = new StringBuilder(event);
        // A String array prints as [a, b] and a null one as "null", so "onAdPause b1 null" means
        // no params were passed. Ints and booleans print as plain text, such as "requestSize 320
        // 50".
        for (Object v : values) s.append(' ').append(v instanceof String[] ? Arrays.toString((String[]) v) : v);
        list.add(s.toString());
    }

    /** The events so far, and forgets them. */
    public List<String> take() {
        // The copy is made before clearing, so the returned list keeps the events.
        List<String> out = new ArrayList<String>(list);
        list.clear();
        return out;
    }

    @Override public void requestSize(int width, int height) { add("requestSize", width, height); }
    @Override public void requestFullscreen() { add("requestFullscreen"); }
    @Override public void onResume() { add("onResume"); }
    @Override public void onClose() { add("onClose"); }
    @Override public void onPause() { add("onPause"); }
    @Override public void onStop() { add("onStop"); }
    @Override public void onAdClick(String adId, String url) { add("onAdClick", adId, url); }
    @Override public void onInit() { add("onInit"); }
    @Override public void onStart() { add("onStart"); }
    @Override public void onHasNotification(String id, boolean has) { add("onHasNotification", id, has); }
    @Override public void onAdStart(String adId, String[] params) { add("onAdStart", adId, params); }
    @Override public void onAdStop(String adId, String[] params) { add("onAdStop", adId, params); }
    @Override public void onAdComplete(String adId, String[] params) { add("onAdComplete", adId, params); }
    @Override public void onAdPause(String adId, String[] params) { add("onAdPause", adId, params); }
    @Override public void onAdResume(String adId, String[] params) { add("onAdResume", adId, params); }
    @Override public void onAdError(String adId, String message) { add("onAdError", adId, message); }
    @Override public void onNoAd() { add("onNoAd"); }
    @Override public void onComplete() { add("onComplete"); }
    @Override public void onError() { add("onError"); }
    @Override public void onLoadStart() { add("onLoadStart"); }
    @Override public void onLoadComplete(int bannersCount, String[] formats) { add("onLoadComplete", bannersCount, formats); }
    @Override public void onLoadError() { add("onLoadError"); }
}
