/*
 * Renaming a constant makes playlist files saved under the old name fail to read.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * How a playlist repeats: not at all, the current track, or the whole list. Stored by name().
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
