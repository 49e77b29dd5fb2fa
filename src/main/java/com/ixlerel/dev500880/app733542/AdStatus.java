/*
 * Integer constants for the ad type a helper reports; the private constructor keeps the class from
 * being instantiated.
 */
package com.ixlerel.dev500880.app733542;

/**
 * The ad types a helper reports.
 */
public final class AdStatus {
    public static final int UNAVAILABLE = 0;
    public static final int ADMOB = 1;

    private AdStatus() {}
}
