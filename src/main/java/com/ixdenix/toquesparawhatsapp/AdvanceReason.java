package com.ixdenix.toquesparawhatsapp;

/**
 * Why a playlist's selection moves; MANUAL is a step the user takes.
 */
public enum AdvanceReason {
	MANUAL
}
