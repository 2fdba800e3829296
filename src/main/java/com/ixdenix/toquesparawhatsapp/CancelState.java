/*
 * Lifecycle of a background playlist job, from PENDING through RUNNING to one of three end states.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Progress of a PlaylistFile read or write, or of a PlaylistBuilder's build. A playlist manager
 * sets CANCELLED from the main thread to stop the job on its worker thread.
 */
public enum CancelState {
	PENDING,
	RUNNING,
	DONE,
	FAILED,
	CANCELLED
}
