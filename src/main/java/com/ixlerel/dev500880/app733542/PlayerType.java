/*
 * Chooses the playback source: live stream, or local downloaded copy.
 */
package com.ixlerel.dev500880.app733542;

/**
 * How the player plays a track: from its stream, or from a downloaded copy.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
