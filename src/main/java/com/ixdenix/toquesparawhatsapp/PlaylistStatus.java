/*
 * Covers work in progress, results, and the error and cancel outcomes of loading, expanding and
 * saving.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Status of a playlist manager, kept by name() in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	EXPANDED,
	SAVED,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
