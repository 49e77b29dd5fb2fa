/*
 * Static ad driver shared by every screen. loadAd tries the banner helpers in order until one
 * reports a load, and hides the layout when none does. It then acts only on the first enabled
 * interstitial helper. onActivityRestart sets a shared due flag, which stays set across loads
 * until a later loadAd actually shows a ready interstitial.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs a screen's ads: the first banner helper that loads fills the ad layout, which is hidden
 * when none does; the first enabled interstitial helper is loaded, and shown once one is due (after
 * the user returns to a screen).
 */
public final class AdManager {

    private static final BannerHelperBase[] BANNERS = {
            new NoOpBannerHelper(), new NoOpBannerHelperTwo(), new NoOpBannerHelperThree(), new NoOpBannerHelperFour()};

    private static final InterstitialHelperBase[] INTERSTITIALS = {
            new AdMobInterstitial("interstitial"), new NoOpInterstitial(), new NoOpInterstitialTwo(), new NoOpInterstitialThree()};

    private static boolean interstitialDue;

    private AdManager() {}

    public static void loadAd(Activity activity, ViewGroup layout, AdConfig.AdPlacement placement) {
        boolean bannerLoaded = false;
        // Stops at the first helper that returns true; each helper receives its own index in
        // BANNERS.
        for (int i = 0; i < BANNERS.length && !bannerLoaded; i++) {
            bannerLoaded = BANNERS[i].loadBanner(activity, layout, i);
        }
        if (!bannerLoaded && layout != null) {
            layout.setVisibility(View.GONE);
        }
        // Only the first enabled helper is used, and the loop returns after it either way. An
        // unready helper is asked to load, and a ready one shows only when due, so a load and a
        // show never happen in the same call.
        for (InterstitialHelperBase helper : INTERSTITIALS) {
            if (helper.isEnabled()) {
                if (!helper.isReady(activity)) {
                    helper.loadInterstitial(activity);
                } else if (interstitialDue && helper.showInterstitial(activity)) {
                    interstitialDue = false;
                }
                return;
            }
        }
    }

    /** No consent to personalised ads is ever asked for, so requests are non-personalised. */
    public static boolean isPersonalizedAdsAllowed() {
        return false;
    }

    /** Returning to a screen makes an interstitial due at its next ad load. */
    public static void onActivityRestart() {
        interstitialDue = true;
    }

    static boolean isInterstitialDue() {
        return interstitialDue;
    }
}
