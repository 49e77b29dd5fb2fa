/*
 * Interstitial helper that does nothing: it is never enabled or ready, load and show both return
 * false, and it holds no ad.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.content.Context;

public final class NoOpInterstitialTwo extends InterstitialHelperBase {

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady(Context context) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {
        // Reports UNAVAILABLE, in line with every other method here returning false or doing
        // nothing.
        return AdStatus.UNAVAILABLE;
    }

    @Override
    protected final void releaseAd() {}

}
