/*
 * Keeps a static list of feature names, read from the supported_features string-array resource.
 * Each public check passes one fixed name to IsFeaturesSupported, a case-insensitive lookup in
 * that list. Until Init has run, or when the resource is missing, every check returns false.
 * ResValuesManager.getUrls depends on this through isOBBPacksSupported.
 */
package com.welberex;

import android.content.Context;

public class SupportedFeaturesHelper {
    private static String[] mSupportedFeatures = null;
    
    /**
     * Assigns only when the resource exists, so a repeat call that finds no resource keeps the
     * earlier list instead of clearing it.
     */
    public static void Init(final Context context) {
        final int supportedFeaturesId = context.getResources().getIdentifier("supported_features",
                "array",
                context.getPackageName());
        if (supportedFeaturesId != 0) {
            mSupportedFeatures = context.getResources().getStringArray(supportedFeaturesId);
        }
    }
    
    /**
     * Package-private. It returns the shared array itself, so a caller that changes its entries
     * changes the results of later checks.
     */
    static String[] getSupportedFeatures() {
        return mSupportedFeatures;
    }

    public static boolean isApkExpansionsSupported() {
        return IsFeaturesSupported("apk_expansion_packs");
    }
    
    public static boolean isOBBPacksSupported() {
        return IsFeaturesSupported("obb_packs");
    }
    
    public static boolean isAutorotateSupported() {
        return IsFeaturesSupported("support_autorotate");
    }
    
    public static boolean isResourcesUpdatable() {
        return IsFeaturesSupported("updatable_resources");
    }
    
    public static boolean isWelberexVersion() {
        return IsFeaturesSupported("welberex_version");
    }
    
    public static boolean isAmazonVersion() {
        return IsFeaturesSupported("amazon_version");
    }
    
    public static boolean isStrictModeEnabled() {
        return IsFeaturesSupported("enable_strict_mode");
    }
    
    public static boolean isFacebookEnabled()
    {
        return IsFeaturesSupported( "enable_facebook" );
    }

    public static boolean isOdnoklassnikiEnabled()
    {
        return IsFeaturesSupported( "enable_odnoklassniki" );
    }
    
    public static boolean AreGooglePlayServicesEnabled() {
        return IsFeaturesSupported("enable_google_play_services");
    }
    
    public static boolean isChartBoostEnabled()
    {
        return IsFeaturesSupported( "enable_chartboost" );
    }
    
    public static boolean isKontagentEnabled() {
        return IsFeaturesSupported("enable_kontagent");
    }
    
    public static boolean isWelberexStatisticsEnabled() {
        return IsFeaturesSupported("enable_welberex_statistics");
    }
    public static boolean isWelberexPropertiesEnabled() {
        return IsFeaturesSupported("enable_welberex_properties");
    }

    public static boolean isGettingReferrerEnabled() {
        return IsFeaturesSupported("enable_getting_referrer");
    }
    
    public static boolean isCustomMoreGamesURL() {
        return IsFeaturesSupported( "more_games_custom_url" );
    }
    
    public static boolean isOpenFeintEnabled() {
        return IsFeaturesSupported("enable_openfeint");
    }
    
    public static boolean isPushWooshSupported() {
        return IsFeaturesSupported("enable_pushwoosh");
    }
    
    /**
     * The resource entry must be spelled enable_apps_flayer, with any letter case, for this check
     * to return true.
     */
    public static boolean isAppsFlyerSupported() {
        return IsFeaturesSupported("enable_apps_flayer");
    }
    
    public static boolean isTapJoySupported() {
        return IsFeaturesSupported("enable_tap_joy");
    }
    public static boolean isLeadBoltSupported() {
        return IsFeaturesSupported("enable_leadbolt");
    }
    
    /**
     * Returns true when disable_engine_flurry_report is listed. Unlike the enable_ checks, listing
     * this name gives true for the disabled state.
     */
    public static boolean isFlurryReportFromEngineDisabled() {
        return IsFeaturesSupported("disable_engine_flurry_report");
    }
    
    /**
     * Scans the list in order and stops at the first match. For example, an entry "OBB_Packs"
     * satisfies isOBBPacksSupported. Duplicate entries make no difference, and a null list gives
     * false.
     */
    private static boolean IsFeaturesSupported(String featureName) {
        boolean result = false;
        if (mSupportedFeatures != null) {
            for (int i=0; i<mSupportedFeatures.length; i++) {
                if (mSupportedFeatures[i].equalsIgnoreCase(featureName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
