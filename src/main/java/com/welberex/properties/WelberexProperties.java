/*
 * Gathers configuration from three sources: the app manifest's meta-data, a properties file
 * packaged in the APK, and an optional external file. Each source is cached in a static field.
 * loadProperties must run before getProperty can see the first two. getProperty reads only the
 * first non-empty source, in the order external file, APK, manifest.
 */
package com.welberex.properties;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.Properties;

public class WelberexProperties {
	
	private static final String TAG 							= WelberexProperties.class.getSimpleName();
	
    private static final String WELBEREX_PROPERTIES_PATH          = "META-INF/welberex.properties";
    
    /**
     * Null means the source is not yet loaded; an empty set means it was loaded but nothing was
     * found.
     */
    private static Properties propertiesFromAPKMetaInf          = null;
    private static Properties propertiesFromManifestMetaData    = null;
    private static Properties propertiesFromFile                = null;

    public static void loadProperties(Context ctx) {
        // Each source is loaded at most once per process; later calls keep a cached set, even an
        // empty one.
        if(propertiesFromManifestMetaData == null) {
            propertiesFromManifestMetaData = loadPropertiesFromManifestMetaData(ctx);
        }
        if(propertiesFromAPKMetaInf == null) {
            propertiesFromAPKMetaInf = loadPropertiesFromAPK(ctx);
        }
    }

    // do not call outside of this pack, use only local
    private static Properties loadPropertiesFromAPK(Context ctx) {
        // sourceDir is the path of the installed APK, which is opened here as a zip archive.
        return PropsHelper.loadPropertiesFromZip(ctx.getApplicationInfo().sourceDir, WELBEREX_PROPERTIES_PATH);
    }

    public static void loadPropertiesFromFile(File file) {
        // Replaces the set from any earlier call, even with an empty one.
        propertiesFromFile = PropsHelper.loadPropertiesFromFile(file);
    }
    
    private static Properties loadPropertiesFromManifestMetaData(Context ctx) {
        
        Properties ret = new Properties();
        
        try {
            // GET_META_DATA is needed, or applicationInfo.metaData is not filled in.
            ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
                                    
            // A manifest without meta-data gives an empty set.
            if (metaData == null)
                return ret;
            for (String key : metaData.keySet()) {
                // Values of any type are stored in their string form, so an integer 5 becomes "5";
                // only values whose string form is empty are dropped.
                if(!String.valueOf(metaData.get(key)).isEmpty()) {
                    ret.put(key, String.valueOf(metaData.get(key))); // valueOf to be sure we get non-null string for strict typing
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not find self package application info! Something weird happened");
            e.printStackTrace();
        }

        return ret;
    }
    
    // returns non-null
    public static String getProperty(final String key) {
        // Only the first non-empty source is consulted. If the external file has keys but not this
        // one, the result is "" even when the APK file defines the key.
        if(propertiesFromFile != null && !propertiesFromFile.isEmpty()) {
            return propertiesFromFile.getProperty(key, "");
        } else if(propertiesFromAPKMetaInf != null && !propertiesFromAPKMetaInf.isEmpty()) {
            return propertiesFromAPKMetaInf.getProperty(key, "");
        } else if (propertiesFromManifestMetaData != null && !propertiesFromManifestMetaData.isEmpty()) {
            return propertiesFromManifestMetaData.getProperty(key, "");
        }
        Log.d(TAG, "Properties are empty or not loaded, for key: " + key);
        return "";
    }
}
