/*
 * Holds one app-wide ad configuration, reached through getInstance(), whose set of enabled network
 * names is fixed at construction to "admob" alone; callers test a network by exact name.
 */
package com.ixlerel.dev500880.app733542;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which ad networks the app uses, and where a screen places its ads.
 */
public final class AdConfig {

    public enum AdPlacement { DEFAULT }

    private static final AdConfig INSTANCE = new AdConfig(Collections.singleton("admob"));

    private final Set<String> enabledNetworks;

    AdConfig(Set<String> enabledNetworks) {
        // Copies the given set, so later changes to the caller's set do not reach this config.
        this.enabledNetworks = new HashSet<>(enabledNetworks);
    }

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public boolean isNetworkEnabled(String networkName) {
        return enabledNetworks.contains(networkName);
    }
}
