/*
 * Holds one SingletonKey, created when this holder class is first initialized.
 */
package com.ixdenix.toquesparawhatsapp;

final class SingletonKeyHolder {
    public static final SingletonKey instance = new SingletonKey((byte) 0);
}
