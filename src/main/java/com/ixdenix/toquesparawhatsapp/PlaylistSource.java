/*
 * Stored by name() in playlist files and read back with valueOf.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Where a playlist comes from; MANUAL is a list put together in the app's resources.
 */
public enum PlaylistSource {
	MANUAL
}
