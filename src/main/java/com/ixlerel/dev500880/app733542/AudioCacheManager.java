/*
 * Contract for downloading, cancelling and deleting the cached copy of a track, each keyed by its
 * source URI; startDownload and deleteCacheFile return booleans.
 */
package com.ixlerel.dev500880.app733542;

/**
 * What keeps the downloaded copies of web tracks: the cache service implements it.
 */
public interface AudioCacheManager {
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCacheFile(String fromUri);
}
