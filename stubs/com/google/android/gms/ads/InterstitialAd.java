/*
 * Stand-in for the AdMob SDK's InterstitialAd (an ad service that is not rebuilt here). There is
 * no ad server: a request with an ad unit id loads at once, one without fails with
 * ERROR_CODE_INVALID_REQUEST, and show() opens and closes the ad at once, as nothing is drawn.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener = new AdListener() {};
    private AdRequest lastRequest;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        if (adUnitId == null || adUnitId.isEmpty()) {
            loaded = false;
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoading() {
        // Always false here, since loading finishes inside loadAd; the SDK's ad reports true while
        // a request is in flight.
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
