/*
 * Stand-in for the AdMob SDK's AdMobAdapter (an ad service that is not rebuilt here): only the
 * class, which keys a request's network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
