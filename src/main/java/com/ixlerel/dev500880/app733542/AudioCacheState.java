package com.ixlerel.dev500880.app733542;

/**
 * A screen's view of the cache service: held while the service is connected, dropped when it
 * disconnects.
 */
public final class AudioCacheState {
}
