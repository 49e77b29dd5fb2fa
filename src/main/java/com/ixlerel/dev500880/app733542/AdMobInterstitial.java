/*
 * Wraps a Google Mobile Ads InterstitialAd for one ad unit behind the InterstitialHelperBase
 * contract. loadInterstitial builds an AdRequest with test device ids, and adds the
 * non-personalized flag when AdManager disallows personalized ads, then creates a fresh
 * InterstitialAd and starts loading it. The listener clears the held ad when it closes or fails to
 * load, then reports back through the base class. isReady and showInterstitial both depend on that
 * one held ad having finished loading, and releaseAd drops it so the next load creates a new one.
 */
package com.ixlerel.dev500880.app733542;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Ad unit id given to every InterstitialAd this helper creates; the constructor replaces the
     * empty default.
     */
    private String unitId = "";
    /**
     * The single ad being loaded or ready to show, or null when there is none; it is reset on
     * close, on load failure and in releaseAd.
     */
    private InterstitialAd interstitialAd;

    public AdMobInterstitial(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Adds each id to the builder in list order and returns the same builder. A null builder comes
     * back unchanged, and an empty list adds nothing.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder == null || testDevices.isEmpty()) {
            return builder;
        }

        for (int i = 0; i < testDevices.size(); i++) {
            builder.addTestDevice(testDevices.get(i));
        }

        return builder;
    }

    @Override
    public final String getNetworkName() {
        return "admob";
    }

    // Always reports true, whether or not a request was started.
    @Override
    protected final boolean loadInterstitial(Activity activity) {

        if (activity == null) {
            return true;
        }

        if (!isEnabled()) {
            return true;
        }

        // A load that is still running is left alone, because replacing the field here would
        // orphan the listener of the pending ad.
        if (interstitialAd != null && interstitialAd.isLoading()) {
            return true;
        }

        // load test Ad or real Ad
        AdRequest.Builder l_adRequestBuilder = new AdRequest.Builder();

        // Ten fixed test device ids are registered on every request, before any ids from the
        // optional comma-separated list.
        List<String> l_testDevices = new ArrayList<String>(Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB",
                "C39203941AC786B976B85F06ACEB89BE",
                "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB",
                "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF",
                "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70",
                "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"));
        String optionalTestDevicesList = "";
        l_adRequestBuilder = addTestDevices(l_adRequestBuilder, l_testDevices);
        if (!optionalTestDevicesList.isEmpty()) {
            List<String> optionalTestDevices = new ArrayList<String>();
            // The split trims whitespace around commas, so "A , B" registers the two ids "A" and
            // "B".
            l_adRequestBuilder = addTestDevices(l_adRequestBuilder, !optionalTestDevicesList.isEmpty() ? Arrays.asList(optionalTestDevicesList.split("\\s*,\\s*")) : optionalTestDevices);
        }

        // request non-personalized ads when personalized ads are not allowed
        if (!AdManager.isPersonalizedAdsAllowed()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The extras bundle is keyed to AdMobAdapter, so the "npa" value travels with the
            // AdMob part of the request.
            l_adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        AdRequest l_adRequest = l_adRequestBuilder.build();

        // A new ad object is built on every load, using the application context rather than the
        // activity.
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId);
            }

            @Override
            public void onAdOpened() {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId);
            }

            @Override
            public void onAdClosed() {
                // The field is cleared before the base class is notified, so isReady reports false
                // at once and the next load builds a new ad instead of reusing a shown one.
                interstitialAd = null;
                InterstitialHelperBase.onInterstitialDismissed();
                notifyClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(unitId);
                // Clearing the failed ad lets a later loadInterstitial pass the loading guard and
                // create a fresh request.
                interstitialAd = null;
                notifyLoadFailed();
            }

        });
        interstitialAd.loadAd(l_adRequest);

        return true;
    }

    @Override
    protected final boolean isReady(Context context) {
        // This is false while a load is still in progress and after the ad closes or fails,
        // because those callbacks null the field.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final boolean isEnabled() {
        // The enabled flag is read from AdConfig on every call, so a config change applies to the
        // next load or show.
        return AdConfig.getInstance().isNetworkEnabled("admob");
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        if (!isEnabled()) {
            return false;
        }
        new StringBuilder("showInterstitial - AdMob unitID").append(unitId);
        // onShowing runs before show(). When no loaded ad is held, this returns false and starts
        // no new load.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            onShowing(activity);
            interstitialAd.show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected final void onPause(Activity activity) {
        // nothing to do
    }

    @Override
    protected final int getAdType() {
        // AdStatus.ADMOB is the type code that the base class receives for this network.
        return AdStatus.ADMOB;
    }

    @Override
    protected final void releaseAd() {
        // Dropping the reference makes isReady false and forces the next load to build a new
        // InterstitialAd.
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

}
