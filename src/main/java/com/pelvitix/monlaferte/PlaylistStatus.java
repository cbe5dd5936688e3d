/*
 * Names each step of loading, expanding and saving a playlist while in progress, its outcomes, its
 * error and, for loading and expanding, its cancellation.
 */
package com.pelvitix.monlaferte;

/**
 * Status of a playlist manager's last operation, kept in its preferences and sent in its broadcasts.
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
