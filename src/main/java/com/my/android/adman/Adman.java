/*
 * Hosts an ad in a RelativeLayout and drives it through an init, load, start, stop and destroy
 * lifecycle, tracking each phase in an AdmanStatusModel. load() registers an update listener with
 * the AdmanAdapter singleton; when data arrives its HTML is handed to an AdViewController, and the
 * page's JavaScript then reports back through onJSCall, where an onReady or onNoAd call ends
 * loading. A 60-second timer, armed when the page starts loading, fails the load if no such call
 * arrives in time. start() needs a finished load, and load, start, stop, pause, resume and destroy
 * all return early until init() has run. State changes are mirrored to an optional AdmanListener.
 */
package com.my.android.adman;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.my.android.adman.controllers.AdViewController;
import com.my.android.adman.factories.JSParamsFactory;
import com.my.android.adman.info.CellInfo;
import com.my.android.adman.info.DeviceInfo;
import com.my.android.adman.info.LocationInfo;
import com.my.android.adman.info.WiFiInfo;
import com.my.android.adman.models.AdmanDBModel;
import com.my.android.adman.models.AdmanStatusModel;
import com.my.android.adman.models.BannerModel;
import com.my.android.adman.models.JSCallModel;
import com.my.android.adman.net.Sender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * adViewController is created in init() and set to null in destroy(), so the methods below only
 * touch it after checking the initialized flag.
 */
public class Adman extends RelativeLayout implements IAdman
{
    /**
     * Holds the initialized, loading, loaded, started and paused flags; every constructor creates
     * it, so the lifecycle checks always have a model to read.
     */
    private AdmanStatusModel status;
    private AdViewController adViewController;
    /**
     * Data taken from AdmanAdapter when an update succeeds; start() passes it to JSParamsFactory
     * for multi-zone starts, and destroy() clears it.
     */
    private AdmanDBModel db;
    private AdmanListener listener;

    public Adman(Context context) {
        super(context);
        status = new AdmanStatusModel();
        Tracer.d("Adman created. Version: " + AdmanVersion.VERSION);
    }

    public Adman(Context context, AttributeSet attrs) {
        super(context, attrs);
        status = new AdmanStatusModel();
        Tracer.d("Adman created. Version: " + AdmanVersion.VERSION);
    }

    public Adman(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        status = new AdmanStatusModel();
        Tracer.d("Adman created. Version: " + AdmanVersion.VERSION);
    }

    /**
     * Fires 60 seconds after the page begins loading (see onLoadStart); if no onReady or onNoAd
     * call has cleared the loading flag by then, the whole load is treated as failed.
     */
    private Runnable jsReadyTimeoutHandler = new Runnable() {
        @Override
        public void run() {
            if (status.isLoading()) {
                Tracer.d("js timeout expired");
                handleLoadError();
            }
        }
    };

    /**
     * Receives page-load events and calls made from the ad page's JavaScript, turning them into
     * status changes and AdmanListener callbacks.
     */
    private AdViewController.AdViewListener adViewListener = new AdViewController.AdViewListener() {
        @Override
        public void onJSCall(JSCallModel jsCallModel) {
            String type = jsCallModel.getType();
            ArrayList<String> params = jsCallModel.getParams();
            int paramsCount = params.size();
            // param0 is null when the call carries no parameters, so several listener callbacks
            // below can receive null.
            String param0 = paramsCount > 0 ? params.get(0) : null;
            String[] extraParams = jsCallModel.getArrayParams(1, -1);
            // onReady only counts while a load is pending; a late call after a timeout or stop is
            // ignored, so onLoadComplete fires at most once per load.
            if (type.equals("onReady")) {
                if (status.isLoading()) {
                    status.setLoading(false);
                    status.setLoaded(true);
                    removeCallbacks(jsReadyTimeoutHandler);
                    if (listener != null) {
                        try {
                            // The first parameter is the banner count in base 10, for example "3"
                            // gives 3, while a missing parameter gives 0.
                            int bannersCount = param0 != null ? Integer.parseInt(param0, 10) : 0;
                            listener.onLoadComplete(bannersCount, extraParams);
                        } catch (NumberFormatException e) {
                            // A non-numeric count such as "abc" is reported as zero banners rather
                            // than failing the load.
                            listener.onLoadComplete(0, extraParams);
                        }
                    }
                }
            } else if (type.equals("onAdditionalAd")) {
                if (paramsCount > 0) Tracer.d("banners added: " + param0);
            } else if (type.equals("onAdClick")) {
                if (listener != null) listener.onAdClick(param0, paramsCount > 1 ? params.get(1) : null);
            } else if (type.equals("onAdComplete")) {
                if (listener != null) listener.onAdComplete(param0, extraParams);
            } else if (type.equals("onAdError")) {
                Sender.addRBCounter(1818142, getContext());
                // The message carries the page URL; the 30 here and the 40 used for onError below
                // are passed to Sender as given.
                Sender.addMessage(paramsCount > 0 ? "JS ad error: " + param0 : "JS ad error", getClass().getName(), 30, "JSError", adViewController.getUrl(), getContext());
                if (listener != null) listener.onAdError(param0, paramsCount > 1 ? params.get(1) : null);
            } else if (type.equals("onAdStart")) {
                if (listener != null) listener.onAdStart(param0, extraParams);
            } else if (type.equals("onAdPause")) {
                if (listener != null) listener.onAdPause(param0, extraParams);
            } else if (type.equals("onAdResume")) {
                if (listener != null) listener.onAdResume(param0, extraParams);
            } else if (type.equals("onAdStop")) {
                if (listener != null) listener.onAdStop(param0, extraParams);
            } else if (type.equals("onCloseClick")) {
                // stop() runs before the listener hears of the close, so onStop reaches the
                // listener ahead of onClose.
                stop();
                if (listener != null) listener.onClose();
            } else if (type.equals("onComplete")) {
                // The ad ran to its end: the view is hidden and started and paused are cleared,
                // but loaded stays set so start() can run again without a new load.
                adViewController.setInvisible();
                status.setStarted(false);
                status.setPaused(false);
                if (listener != null) listener.onComplete();
            } else if (type.equals("onError")) {
                Sender.addRBCounter(1818142, getContext());
                Sender.addMessage(paramsCount > 0 ? "JS error: " + param0 : "JS error", getClass().getName(), 40, "JSError", adViewController.getUrl(), getContext());
                // As with onCloseClick, stop() makes the listener see onStop before onError.
                stop();
                if (listener != null) listener.onError();
            } else if (type.equals("onNoAd")) {
                // onNoAd depends on the phase: during loading it ends the load with nothing to
                // show, after start it ends playback like onComplete, and in any other state it is
                // ignored.
                if (status.isLoading()) {
                    status.setLoading(false);
                    status.setLoaded(true);
                    removeCallbacks(jsReadyTimeoutHandler);
                    if (listener != null) listener.onNoAd();
                } else if (status.isStarted()) {
                    adViewController.setInvisible();
                    status.setStarted(false);
                    status.setPaused(false);
                    if (listener != null) listener.onNoAd();
                }
            } else if (type.equals("requestSize")) {
                // Both width and height are needed; for example "320" and "50" give
                // requestSize(320, 50), while a non-numeric value drops the request with only a
                // trace.
                if (paramsCount > 1) {
                    try {
                        int width = Integer.parseInt(params.get(0), 10);
                        int height = Integer.parseInt(params.get(1), 10);
                        if (listener != null) listener.requestSize(width, height);
                    } catch (NumberFormatException e) {
                        Tracer.d("invalid size values");
                    }
                }
            } else if (type.equals("requestFullscreen")) {
                if (listener != null) listener.requestFullscreen();
            } else if (type.equals("sendStat")) {
                // Sends one stat with an optional second value; sendStats below instead sends each
                // parameter as its own stat.
                if (paramsCount > 0) Sender.addStat(param0, paramsCount > 1 ? params.get(1) : null, getContext());
            } else if (type.equals("sendStats")) {
                for (String param : params) {
                    Sender.addStat(param, getContext());
                }
            } else if (type.equals("onHasNotification")) {
            	// The flag is read with Boolean.parseBoolean, so anything but a case-insensitive
            	// "true" counts as false.
            	if (paramsCount > 1 && listener != null) {
                                listener.onHasNotification(param0, Boolean.parseBoolean(params.get(1)));
                }
            } else {
                Tracer.d("unknown js call type");
            }
        }

        @Override
        public void onLoadStart(String url) {
            // Any earlier timer is cancelled first so a reload restarts the 60-second window
            // instead of stacking timers, and the timer is armed only while a load is pending.
            removeCallbacks(jsReadyTimeoutHandler);
            if (status.isLoading()) postDelayed(jsReadyTimeoutHandler, 60000L);
            if (listener != null) listener.onLoadStart();
        }

        @Override
        public void onLoadComplete(String url) {
            // A loaded page alone does not finish the load; loading stays set until the page's
            // JavaScript sends onReady or onNoAd.
            Sender.addRBCounter(1818144, getContext());
        }

        @Override
        public void onLoadError(int errorCode, String description, String failingUrl) {
            Sender.addRBCounter(1818143, getContext());
            removeCallbacks(jsReadyTimeoutHandler);
            // A failed page load ends loading but leaves the loaded flag as it was.
            status.setLoading(false);
            if (listener != null) listener.onLoadError();
        }
    };

    /**
     * Resets every phase flag except initialized and detaches the update listener, so a late data
     * update cannot revive a failed load, then notifies onLoadError.
     */
    private void handleLoadError() {
        AdmanAdapter.getInstance().setUpdateListener(null);
        status.setLoading(false);
        status.setStarted(false);
        status.setPaused(false);
        status.setLoaded(false);
        if (listener != null) listener.onLoadError();
    }

    /**
     * Gets the AdmanAdapter result requested by load(); onUpdate detaches the listener first so
     * one load() is handled by at most one update.
     */
    private AdmanAdapter.UpdateListener updateListener = new AdmanAdapter.UpdateListener() {
        @Override
        public void onUpdate() {
            AdmanAdapter.getInstance().setUpdateListener(null);
            // Results that arrive after stop() or a timeout are dropped, because loading is no
            // longer set.
            if (status.isLoading()) {
                if (AdmanAdapter.getInstance().hasData()) {
                    db = AdmanAdapter.getInstance().getDB();
                    String raw = db.getRawData();
                    Tracer.d("data: " + raw);
                    String html = db.getHtml();
                    // Data without HTML counts as a failed load; otherwise the HTML goes to the
                    // web view with the data's URL and raw text, and the load finishes later
                    // through onReady or onNoAd.
                    if (html != null) {
                        String url = db.getUrl();
                        adViewController.loadPage(html, url, raw);
                    } else {
                        handleLoadError();
                    }
                } else {
                    handleLoadError();
                }
            }
        }

        @Override
        public void onError(String error) {
            if (status.isLoading()) {
                Tracer.d("load data failed: " + error);
                handleLoadError();
            }
        }
    };

    public void setListener(AdmanListener l) {
        listener = l;
    }

    @Override
    public void init(AdmanParams admanParams) {
        // A repeated init() tears down the previous controller first; because destroy() clears the
        // listener, a listener set before a repeated init() misses onInit.
        if (status.isInitialized()) destroy();
        Tracer.d("initialize...");
        // Overrides whatever response type the caller set in admanParams.
        admanParams.setResponseType("html");
        AdmanAdapter.getInstance().init(getContext(), admanParams);
        // The controller must exist before the initialized flag is set, since every other method
        // uses it once that flag is true.
        adViewController = new AdViewController(this);
        adViewController.setAdViewListener(adViewListener);
        status.setInitialized(true);
        Sender.addRBCounter(1818139, getContext());
        Tracer.d("initialized");
        if (listener != null) listener.onInit();
    }

    @Override
    public void destroy() {
        if (!status.isInitialized()) {
            Tracer.d("not initialized");
            return;
        }
        // stop() has to run while still initialized, since it returns early otherwise; the
        // listener still receives onStop before it is cleared.
        stop();
        Tracer.d("destroy");
        adViewController.destroy();
        adViewController = null;
        listener = null;
        status.setInitialized(false);
        db = null;
    }

    @Override
    public void load() {
        if (!status.isInitialized()) {
            Tracer.d("not initialized");
            return;
        }
        // Any running ad or pending load is stopped first, which also cancels the old timeout and
        // detaches the old update listener.
        stop();
        Tracer.d("load");
        status.setLoaded(false);
        status.setLoading(true);
        AdmanAdapter.getInstance().setUpdateListener(updateListener);
        // The result arrives later through updateListener; the ready timer is armed only once the
        // page begins loading.
        AdmanAdapter.getInstance().update(true);
    }

    @Override
    public void pause() {
        if (!status.isInitialized()) {
            Tracer.d("not initialized");
            return;
        }
        // Pausing only acts on a started, unpaused ad, yet onPause is sent to the listener in
        // every initialized case; resume() below follows the same pattern.
        if (status.isStarted()) {
                if (!status.isPaused()) {
                        Tracer.d("pause");
                        status.setPaused(true);
                        adViewController.pause();
                } else {
                        Tracer.d("Adman already paused");
                }
        } else {
                Tracer.d("Adman not started");
        }
        
        if (listener != null) listener.onPause();
    }

    @Override
    public void resume() {
        if (!status.isInitialized()) {
            Tracer.d("not initialized");
            return;
        }

        if (status.isPaused()) {
            Tracer.d("resume");
            status.setPaused(false);
            adViewController.resume();
        } else {
            Tracer.d("Nothing to resume");
        }
        if (listener != null) listener.onResume();
    }

    @Override
    public void start(String zone) {
        start(zone, null);
    }

    @Override
    public void start(String zone, BannerModel[] banners) {
        if (!status.isInitialized()) {
            Tracer.d("not initialized");
            return;
        }
        // Without a completed load nothing starts, but the listener still receives onStart at the
        // end.
        if (status.isLoaded()) {
            if (status.isStarted()) {
                // A running ad is stopped before restarting, so the listener sees onStop before
                // onStart.
                stop();
            }
            Tracer.d("start");
            status.setStarted(true);
            if (banners != null) {
                //multi zone
                ArrayList<String> jsParams = JSParamsFactory.getStartParams(zone, banners, db);
                // A null result from JSParamsFactory means there is nothing to show, reported as
                // onNoAd followed by onStart.
                if (jsParams != null) {
                    adViewController.start(jsParams);
                } else {
                    status.setStarted(false);
                    if (listener != null) listener.onNoAd();
                }
            } else {
                //single zone
                adViewController.start(zone);
            }
        } else {
            Tracer.d("Adman is not loaded data yet");
        }
        if (listener != null) listener.onStart();
    }

    @Override
    public void stop() {
        if (!status.isInitialized()) {
            Tracer.d("not initialized");
            return;
        }
        Tracer.d("stop");
        // Detaching the update listener drops any data response still pending for an unfinished
        // load.
        AdmanAdapter.getInstance().setUpdateListener(null);
        // The controller is only told to stop when an ad is running, but the flags and the timer
        // are reset either way.
        if (status.isStarted()) {
            adViewController.stop();
        }
        status.setStarted(false);
        status.setPaused(false);
        status.setLoading(false);
        removeCallbacks(jsReadyTimeoutHandler);
        if (listener != null) listener.onStop();
    }

    @Override
    public Map<String, String> getCollectedParams() {
        // Returns null before init(); otherwise device, location, Wi-Fi and cell values are merged
        // into one synchronized map, and later putAll calls overwrite earlier keys.
        if (!status.isInitialized()) return null;
        Map<String, String> params = Collections.synchronizedMap(new HashMap<String, String>());
        params.putAll(DeviceInfo.getMap());
        LocationInfo.AdmanLocation admanLocation = LocationInfo.getLocation(getContext());
        if (admanLocation != null) {
            // Location is written as "latitude,longitude", for example "12.5,-3.25".
            params.put("location", admanLocation.location.getLatitude() + "," + admanLocation.location.getLongitude());
            params.put("location_provider", admanLocation.provider);
        }
        params.putAll(WiFiInfo.getWiFiEnvironmentMap(getContext()));
        params.putAll(CellInfo.getCellEnvironmentMap(getContext()));
        return params;
    }
}
