/*
 * Holds one process-wide title string, null until set, shared through a static getter and setter.
 */
package com.my.android.adman.resources;

public class ShowcaseResources {
    private static String title=null;

    public static String getTitle() {
        return title;
    }

    public static void setTitle(String title) {
        ShowcaseResources.title = title;
    }
}
