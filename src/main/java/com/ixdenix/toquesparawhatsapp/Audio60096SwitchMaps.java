/*
 * Maps enum ordinals to small case numbers 1 to 3, one table for playlist error states and one for
 * repeat modes; every other ordinal stays 0. Each entry sits in its own try, so a constant missing
 * at run time leaves only its own slot at 0.
 */
package com.ixdenix.toquesparawhatsapp;

final class Audio60096SwitchMaps {

	static final int[] ERROR_TYPE_MAP =
		new int[PlaylistStatus.values().length];
	static final int[] REPEAT_MODE_MAP;

	static {
		try {
			ERROR_TYPE_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError error) {}

		try {
			ERROR_TYPE_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError error) {}

		try {
			ERROR_TYPE_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError error) {}

		REPEAT_MODE_MAP =
			new int[RepeatMode.values().length];

		try {
			REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError error) {}

		try {
			REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError error) {}

		try {
			REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError error) {}
	}

}
