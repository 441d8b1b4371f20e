/*
 * Holds fixed tag strings that label messages about activity lifecycle, the main tab layout and
 * image performance.
 */
package com.synolix.livemusic.Utils;

public class ServiceTags {
    /* TAGS */
    public final static String TAG_ACTIVITY = "ActivityLife";
    public final static String TAG_MAIN_ACTIVITY_TAB_LAYOUT = "MainActivity TabLayout";
    public final static String TAG_IMAGEPERFORMANCE = "ImagePerformance";
}
