/*
 * Finds a network's ad view by searching a view tree for a tag equal to the network id boxed as an
 * Integer.
 */
package com.ixdenix.toquesparawhatsapp;

import android.view.View;

/**
 * Finds the view that holds a network's ads.
 */
public final class AdViewHelper {
    /**
     * Returns the view in adView's tree tagged with the network id, or null if there is none.
     */
    static View findAdView(View adView, int networkId) {
        // findViewWithTag compares tags with equals, so only an Integer tag matches; a String "3"
        // never matches id 3.
        return adView.findViewWithTag(Integer.valueOf(networkId));
    }
}
