/*
 * Stand-in for the AdMob SDK's AdListener (an ad service that is not rebuilt here): only the
 * callbacks this app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}
}
