/*
 * Lists the stages of loading, expanding and saving a playlist with each stage's outcomes, plus
 * UNKNOWN.
 */
package com.mivorio.dev847049.app961748;

/**
 * Where a playlist manager is; kept by name in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
