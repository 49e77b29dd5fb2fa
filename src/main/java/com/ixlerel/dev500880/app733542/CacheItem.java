/*
 * Holds the mutable record for one cached web track, whose fields callers set directly; a new item
 * starts READY and not downloaded, with empty file and temp paths and a value of zero.
 */
package com.ixlerel.dev500880.app733542;

/**
 * One web track in the audio cache: where its copy is, whether that copy is whole, its download or
 * play state and its stored value (the resume position).
 */
public class CacheItem {

    public enum DownloadState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One shared instance with an empty uri, handed out by every call to empty().
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String uri;
    public boolean downloaded;
    public String filePath = "";
    public String tempPath = "";
    public DownloadState state = DownloadState.READY;
    public int value;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
