package com.welberex.biglib.facades;

import android.app.Activity;
import android.content.Context;

import com.welberex.biglib.utils.appsflyer.AppsFlyerAdapter;
import com.welberex.statwrapper.AlaStatWrapper;

import java.io.File;
import java.util.Map;

/**
 * Static pass-through to AlaStatWrapper. Start, user id and revenue calls are also forwarded to
 * AppsFlyerAdapter.
 */
public class AnalyticsFacade {
   
    /**
     * Customize analytics according config file.
     * 
     * @param configFile - properties file
     */
    public static void loadConfigFromPropertiesFile(File configFile)
    {
        AlaStatWrapper.loadConfigFromPropertiesFile(configFile);    
    }
    
    /**
     * Set to true to enable event logging
     * @param setEnabled - whether event logging is enabled
     */
    public static void setEventLoggingEnabled(boolean setEnabled)
    {
        AlaStatWrapper.setEventLoggingEnabled(setEnabled);
    }
    
    /**
     * Call this method to inform AnalyticFacade that application has been started.
     */
    public static void onApplicationStarted(Context context)
    {
        // AppsFlyer is notified before AlaStatWrapper.
        AppsFlyerAdapter.trackAppStarts(context);
        AlaStatWrapper.onApplicationStarted(context);
    }
    
    /**
     * Pair each call with onEndSession for the same activity.
     */
    public static void onStartSession(Activity activity)
    {
        AlaStatWrapper.onStartSession(activity);
    }   
    
    public static void onEndSession(Activity activity)
    {
        AlaStatWrapper.onEndSession(activity);
    }   
    
    /**
     * Set version of your application. 
     */
    public static void setAppVersion(String versionName)
    {        
        AlaStatWrapper.setAppVersion(versionName);
    }
    
    public static void setUserId(String userId) {
        // The same id goes to both services.
        AppsFlyerAdapter.setUserId(userId);
        AlaStatWrapper.setUserId(userId);
        
    }
    
    public static void trackRevenue(String currency, float price) {
        // Both services receive the same currency and price.
        AppsFlyerAdapter.trackRevenue(currency, price);
        AlaStatWrapper.revenueTracking(currency, price);
    }
   
    /**
     * Log occurrence of the specified event
     * @param eventName - name of the event to log
     */
    public static void logEvent(String eventName) 
    {
        AlaStatWrapper.logEvent(eventName);
    }
    
    /**
     * Log occurrence of the specified event with params
     * @param eventName - name of the event to log
     * @param eventParams - event parameters
     */
    public static void logEvent(String eventName, Map<String, String> eventParams) 
    {
        AlaStatWrapper.logEvent(eventName, eventParams);
    }
    
    /**
     * Logs an error with the given id, message and error class name.
     */
    public static void logError(String error, String parameters, String exception)
    {
        AlaStatWrapper.logError(error, parameters, exception);
    }

    /**
     * Logs an error with the given id, message and throwable.
     */
    public static void logError(String error, String parameters, Throwable exception) 
    {
        // This overload takes the throwable itself. The other overload takes the exception class
        // name as a string.
        AlaStatWrapper.logError(error, parameters, exception);
    }
}
