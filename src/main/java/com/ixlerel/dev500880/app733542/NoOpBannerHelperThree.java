/*
 * Banner helper with no network behind it: every readiness, show and load check returns false, and
 * it takes no height.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelperThree extends BannerHelperBase {

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity activity, View adView) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup container, int position) {
        // Returns false without touching the activity or container, so no banner view is ever
        // created here.
        return false;
    }

    @Override
    protected final int getBannerHeight() {
        return 0;
    }

}
