/*
 * Subclasses supply readiness, a per-screen show check for an ad view, placement into a container
 * at a given position, and the banner height; this base holds no state.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner network: loads a banner into a screen's ad layout when it can.
 */
public abstract class BannerHelperBase {

    protected abstract boolean isReady();

    protected abstract boolean canShow(Activity activity, View adView);

    /** Returns true when a banner was placed in the container. */
    public abstract boolean loadBanner(Activity activity, ViewGroup container, int position);

    protected abstract int getBannerHeight();
}
