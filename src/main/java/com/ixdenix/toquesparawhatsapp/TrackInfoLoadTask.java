package com.ixdenix.toquesparawhatsapp;

/**
 * A running track-info load that the screens keep while dialog 3 shows, so that they can cancel it.
 */
interface TrackInfoLoadTask {

	/** Stops the load; a cancelled load never calls its listener. */
	boolean cancel(boolean mayInterruptIfRunning);
}
