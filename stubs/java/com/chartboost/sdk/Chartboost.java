/*
 * Stand-in for Chartboost's Android SDK (an interstitial ad service, not rebuilt). It records what it is given
 * (app id, signature, the activity, sessions, the locations of the interstitials shown); an interstitial is shown
 * only after onCreate got an app id and signature, and stays open until the back key closes it
 * (onBackPressed answers true then) or its activity is destroyed.
 */
package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {
    /** The location Chartboost uses when none is given. */
    public static final String DEFAULT_LOCATION = "Default";

    private static Chartboost sShared;

    private Activity mActivity;
    private String mAppId;
    private String mAppSignature;
    private boolean mImpressionsUseActivities;
    private int mSessions;
    private final List<String> mShown = new ArrayList<>();
    private boolean mInterstitialOpen;

    public static synchronized Chartboost sharedChartboost() {
        if (sShared == null)
            sShared = new Chartboost();
        return sShared;
    }

    /** delegate: Chartboost's delegate for ad events (not used by the stand-in). */
    public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
        mActivity = activity;
        mAppId = appId;
        mAppSignature = appSignature;
        mSessions = 0;
        mShown.clear();
        mInterstitialOpen = false;
    }

    public void setImpressionsUseActivities(boolean useActivities) {
        mImpressionsUseActivities = useActivities;
    }

    public void onStart(Activity activity) {
        mActivity = activity;
    }

    public void startSession() {
        // Only counts the session, whereas the SDK reports it to its servers.
        if (mAppId != null && mAppSignature != null)
            mSessions++;
    }

    public void showInterstitial() {
        showInterstitial(DEFAULT_LOCATION);
    }

    public void showInterstitial(String location) {
        if (mActivity == null || mAppId == null || mAppSignature == null)
            return;
        mShown.add(location);
        mInterstitialOpen = true;
    }

    /** Closes an open interstitial; true when there was one. */
    public boolean onBackPressed() {
        boolean wasOpen = mInterstitialOpen;
        mInterstitialOpen = false;
        return wasOpen;
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        if (activity == mActivity) {
            mActivity = null;
            mInterstitialOpen = false;
        }
    }

    /** What was recorded: the app id given to onCreate, the locations of the interstitials shown. */
    public String getAppId() {
        return mAppId;
    }

    public List<String> getShownInterstitials() {
        return new ArrayList<>(mShown);
    }
}
