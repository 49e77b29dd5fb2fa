/*
 * Answers whether a download may start: isDownloadAllowed requires both an active non-loopback
 * interface and mounted external storage.
 */
package com.ixlerel.dev500880.app733542;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether downloads can run, decided without a Context: from the network interfaces and the
 * external storage that holds the cache.
 */
public final class NetworkUtils {

    private NetworkUtils() {}

    /** True when an interface other than loopback is up. */
    public static boolean isAvailable() {
        try {
            // An interface that is up shows that a link exists, not that a server can be reached.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            return false;
        }
        return false;
    }

    /** The cache lives on external storage, so it can be used only while that is mounted. */
    public static boolean isCacheUsable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return isAvailable() && isCacheUsable();
    }
}
