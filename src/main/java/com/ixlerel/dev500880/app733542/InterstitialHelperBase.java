/*
 * Layers per-helper bookkeeping over the abstract network calls: onShowing stamps the show time,
 * notifyClosed and notifyLoadFailed count events, and package-private getters read those values
 * back.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.content.Context;

/**
 * An interstitial network. The helper loads an ad and shows it when AdManager finds one due; it
 * records each close and failed load through notifyClosed and notifyLoadFailed.
 */
public abstract class InterstitialHelperBase {

    /**
     * Static, unlike the other fields, so a close of any helper's ad updates the one shared value.
     */
    private static long lastDismissedAt;
    private long lastShownAt;
    private int closedCount;
    private int failedLoadCount;

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean isReady(Context context);

    protected abstract boolean isEnabled();

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract int getAdType();

    protected abstract void releaseAd();

    /**
     * Empty unless a subclass overrides it.
     */
    public String getNetworkName() {
        return "";
    }

    /**
     * Does nothing by default; subclasses override it when they have pause work.
     */
    protected void onPause(Activity activity) {
    }

    /** Records when any interstitial was last closed. */
    public static void onInterstitialDismissed() {
        lastDismissedAt = System.currentTimeMillis();
    }

    static long getLastDismissedAt() {
        return lastDismissedAt;
    }

    long getLastShownAt() {
        return lastShownAt;
    }

    /**
     * A subclass that overrides this must call super, or getLastShownAt stops moving.
     */
    protected void onShowing(Context context) {
        lastShownAt = System.currentTimeMillis();
    }

    /** Counts the ads of this helper that were shown and closed. */
    protected void notifyClosed() {
        closedCount++;
    }

    /** Counts the failed loads; the next loadAd asks again. */
    protected void notifyLoadFailed() {
        failedLoadCount++;
    }

    int getClosedCount() {
        return closedCount;
    }

    int getFailedLoadCount() {
        return failedLoadCount;
    }
}
