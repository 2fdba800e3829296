package com.ixdenix.toquesparawhatsapp;

final class PlaybackSwitchMap {
    /**
     * Maps enum ordinals to case numbers 1 to 3, for example ERROR_LOADING to 2. Any constant not
     * listed maps to 0.
     */
    static final int[] ERROR_TYPE_MAP = new int[PlaylistStatus.values().length];
    static final int[] REPEAT_MODE_MAP;

    static {
        try {
            ERROR_TYPE_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // A constant missing from the enum leaves its slot at 0
        }

        try {
            ERROR_TYPE_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // A constant missing from the enum leaves its slot at 0
        }

        try {
            ERROR_TYPE_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // A constant missing from the enum leaves its slot at 0
        }

        REPEAT_MODE_MAP = new int[RepeatMode.values().length];

        try {
            REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            // A constant missing from the enum leaves its slot at 0
        }

        try {
            REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            // A constant missing from the enum leaves its slot at 0
        }

        try {
            REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            // A constant missing from the enum leaves its slot at 0
        }
    }
}
