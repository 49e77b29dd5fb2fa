/*
 * Resolves settings that screens need from the application info and the ad configuration; each
 * method stands alone.
 */
package com.ixlerel.dev500880.app733542;

import android.content.Context;

/**
 * Resolves app-wide settings: the app's name and the ad setting of a screen.
 */
public final class SettingsResolver {

    private SettingsResolver() {}

    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is not a string resource; then the app's own
        // app_name string is used.
        int label = context.getApplicationInfo().labelRes;
        return label != 0 ? label : R.string.app_name;
    }

    /** The name from the given string resource; without one, the app's label. */
    public static String getAppName(Context context, int resId) {
        // A resId of 0 or below falls back to the label loaded through PackageManager, which also
        // works when the label is a literal string.
        return resId > 0 ? context.getString(resId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The ad network that serves a screen: ADMOB when it is enabled, else UNAVAILABLE. */
    public static int resolve(Context context) {
        return AdConfig.getInstance().isNetworkEnabled("admob") ? AdStatus.ADMOB : AdStatus.UNAVAILABLE;
    }
}
