/*
 * Maps PlaylistStatus and RepeatMode ordinals to case numbers starting at 1; constants that are
 * not listed map to 0. Each assignment sits in its own try block, so a missing enum constant
 * leaves its slot at 0 instead of failing class initialization.
 */
package com.ixdenix.toquesparawhatsapp;

// Ordinal lookup tables for switches over PlaylistStatus and RepeatMode.
final class PlaybackSwitchMaps {
    /**
     * The array is sized by the enum's constant count, so every ordinal is a valid index.
     */
    static final int[] playlistErrorMap = new int[PlaylistStatus.values().length];
    static final int[] repeatModeMap;

    static {
        try {
            playlistErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            playlistErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Example: for RepeatMode.ONE_TRACK, repeatModeMap[ONE_TRACK.ordinal()] holds 2.
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

    }
}
