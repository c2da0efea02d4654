/*
 * Names the steps and outcomes of a playlist's load, expansion and save, with UNKNOWN for when
 * none is known.
 */
package com.midatec.aishwanahlabunda;

/**
 * Where a playlist manager is in loading, expanding and saving. Stored by name() in the
 * manager's preferences and broadcasts.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
}
