/*
 * Callback through which a download-state change is reported along with the file's name.
 */
package com.ixlerel.dev500880.app733542;

/**
 * Told when a cache item's download state changes.
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.DownloadState state);
}
