/*
 * Written to playlist files by name(), so an unknown name fails the read.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Order in which a playlist is played.
 */
public enum ShuffleMode {
	SEQUENTIAL,
	SHUFFLE
}
