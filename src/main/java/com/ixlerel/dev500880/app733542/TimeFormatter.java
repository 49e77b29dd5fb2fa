/*
 * Negative positions clamp to zero and minutes never roll over into hours, so 3725000 ms gives
 * "62:05".
 */
package com.ixlerel.dev500880.app733542;

/**
 * Formats a play position in milliseconds as "m:ss", for example 75000 as "1:15".
 */
public final class TimeFormatter {

    private TimeFormatter() {}

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
    }
}
