/*
 * The contract that an AdNetwork reaches through its listener field to restart or advance the
 * fallback chain for an ad view.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.view.View;

/**
 * Moves through the fallback ad networks when one cannot fill the ad view.
 */
public interface AdFallbackListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View adView);
}
