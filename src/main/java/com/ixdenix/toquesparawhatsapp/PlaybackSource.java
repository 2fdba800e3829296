/*
 * Single-value enum, so any stored source can only be STREAM.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * The player type a screen keeps from {@link PodcastPreferences}; STREAM is the only one.
 */
public enum PlaybackSource {
	STREAM
}
