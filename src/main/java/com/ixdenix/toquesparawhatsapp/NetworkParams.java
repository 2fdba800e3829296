package com.ixdenix.toquesparawhatsapp;

/**
 * Settings handed to an ad network when it loads into a view group; no network reads any yet.
 */
public final class NetworkParams {
}
