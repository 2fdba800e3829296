package com.ixdenix.toquesparawhatsapp;

/**
 * Maps each enum constant's ordinal to a fixed case number from 1 to 3, so a switch branches on
 * stable numbers. Unlisted ordinals stay 0.
 */
final class Audio60096SwitchMaps {

	static final int[] $SwitchMap$com$ixdenix$toquesparawhatsapp$ErrorType =
		new int[PlaylistStatus.values().length];
	static final int[] $SwitchMap$com$ixdenix$toquesparawhatsapp$RepeatMode;

	static {
		// Catching NoSuchFieldError lets the class load even if a named constant is absent at run
		// time; its slot then stays 0.
		try {
			$SwitchMap$com$ixdenix$toquesparawhatsapp$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError error) {}

		try {
			$SwitchMap$com$ixdenix$toquesparawhatsapp$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError error) {}

		try {
			$SwitchMap$com$ixdenix$toquesparawhatsapp$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError error) {}

		$SwitchMap$com$ixdenix$toquesparawhatsapp$RepeatMode =
			new int[RepeatMode.values().length];

		try {
			$SwitchMap$com$ixdenix$toquesparawhatsapp$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError error) {}

		try {
			$SwitchMap$com$ixdenix$toquesparawhatsapp$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError error) {}

		try {
			$SwitchMap$com$ixdenix$toquesparawhatsapp$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError error) {}
	}

}
