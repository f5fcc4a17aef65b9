/*
 * States of a playlist manager's load, expand and save requests, with UNKNOWN before any request.
 */
package com.mivorio.dev137436.app214243;

/**
 * Where a playlist manager's last request stands; stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
