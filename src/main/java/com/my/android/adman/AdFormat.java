/*
 * String constants naming the ad formats, from rich media and showcase variants to fixed-size
 * standard banners, video and fullscreen; the class holds no state or logic.
 */
package com.my.android.adman;

public class AdFormat
{
    public static final String RICH_MEDIA = "rich";
    public static final String SHOWCASE = "showcase";
    public static final String SHOWCASE_GAMES = "showcaseGames";
    public static final String SHOWCASE_APPS = "showcaseApps";
    public static final String STANDARD_300x250 = "standard_300x250";
    public static final String STANDARD_320x50 = "standard_320x50";
    public static final String STANDARD_728x90 = "standard_728x90";
    public static final String VIDEO = "video";
    public static final String FULLSCREEN = "fullscreen";
}
