package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * The playlist manager's status, kept by name in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses the saved status.
     */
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
