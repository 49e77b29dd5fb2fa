/*
 * Reads the chosen player type from the app's private shared preferences and falls back to STREAM
 * when none is stored.
 */
package com.ixlerel.dev500880.app733542;

import android.content.Context;

/**
 * The player settings shared by the audio screens.
 */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.ixlerel.dev500880.app733542.PodcastPreferences";
    static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

    private PodcastPreferences() {}

    public static PlayerType getPlayerType(Context context) {
        // The stored string is matched against constant names by valueOf, which throws
        // IllegalArgumentException for a name no PlayerType has.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
