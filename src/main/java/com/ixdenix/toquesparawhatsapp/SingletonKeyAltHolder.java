/*
 * Holds one SingletonKeyAlt, created when this holder class is first initialized.
 */
package com.ixdenix.toquesparawhatsapp;

final class SingletonKeyAltHolder {
    public static final SingletonKeyAlt instance = new SingletonKeyAlt((byte) 0);
}
