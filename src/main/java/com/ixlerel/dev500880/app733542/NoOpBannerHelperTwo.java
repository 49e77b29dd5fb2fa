package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerHelperTwo extends BannerHelperBase {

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
        // Declines the load outright; the position argument and the container are never read.
        return false;
    }

    @Override
    protected final int getBannerHeight() {
        return 0;
    }

}
