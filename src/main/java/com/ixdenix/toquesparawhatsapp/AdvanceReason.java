/*
 * Constants only; their declared order fixes the ordinals, MANUAL 0 and TRACK_ENDED 1.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Why a playlist's selection moves; MANUAL is a step the user takes, TRACK_ENDED the audio service's
 * step after a track ends.
 */
public enum AdvanceReason {
	MANUAL,
	TRACK_ENDED
}
