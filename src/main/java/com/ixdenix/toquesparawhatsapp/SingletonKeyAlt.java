/*
 * A class with no state that can be created only within this package, through the byte
 * constructor.
 */
package com.ixdenix.toquesparawhatsapp;

public final class SingletonKeyAlt {
    private SingletonKeyAlt() {
    }

    SingletonKeyAlt(byte unused) {
        this();
    }
}
