/*
 * Turns one comma-separated status line into listener counts, status, bitrate and title; parse
 * answers null on bad input, and empty() hands out one shared result with zeros and an empty
 * title.
 */
package com.ixlerel.dev500880.app733542;

/**
 * What a stream server's status page reports: its status line is
 * "current,status,peak,max,unique,bitrate,title".
 */
public final class FetchResult {
    private static final FetchResult EMPTY = new FetchResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    public static FetchResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /** Parses the status line; null when it does not hold the six numbers. */
    static FetchResult parse(String line) {
        // The limit of 7 keeps any commas in the title inside the last part, e.g.
        // "3,1,5,100,4,128,A, B" gives the title "A, B".
        String[] parts = line.split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        try {
            FetchResult result = new FetchResult();
            result.currentListeners = Integer.parseInt(parts[0].trim());
            result.status = Integer.parseInt(parts[1].trim());
            result.peakListeners = Integer.parseInt(parts[2].trim());
            result.maxListeners = Integer.parseInt(parts[3].trim());
            result.uniqueListeners = Integer.parseInt(parts[4].trim());
            result.bitrate = Integer.parseInt(parts[5].trim());
            // With exactly six parts there is no title, so it stays "" rather than null.
            result.streamTitle = parts.length > 6 ? parts[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
