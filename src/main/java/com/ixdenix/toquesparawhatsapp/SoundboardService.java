/*
 * Passes the action prefix to AudioService; each action name is that prefix followed by the action
 * word.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * The audio service every screen binds (action soundboard.action.START, extra PLAYER_TYPE) and
 * starts; its actions are "com.ixdenix.toquesparawhatsapp.soundboard.action.PLAY", PAUSE, STOP,
 * PREVIOUS and NEXT.
 */
public class SoundboardService extends AudioService {

	public SoundboardService() {
		super("com.ixdenix.toquesparawhatsapp.soundboard.action.");
	}
}
