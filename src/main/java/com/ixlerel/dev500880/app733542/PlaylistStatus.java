/*
 * Lists each stage of a playlist's load, expand and save cycle, with its own error and cancelled
 * state for each stage.
 */
package com.ixlerel.dev500880.app733542;

/**
 * The states a playlist manager persists while it loads, expands and saves a playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
