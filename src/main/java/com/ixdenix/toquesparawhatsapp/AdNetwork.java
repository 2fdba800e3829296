/*
 * Abstract ad network. Subclasses load ads into a ViewGroup, check whether they can fill a view,
 * report availability and an integer id, and may override the empty start, stop and destroy hooks.
 * The package-visible listener and isFallback fields are set from outside this class.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of every ad network that FallbackNetworkManager holds. The lifecycle hooks do nothing
 * unless a network overrides them.
 */
public abstract class AdNetwork {
    /**
     * Told when this network wants the next fallback network.
     */
    AdFallbackListener listener;
    /**
     * True when this network was chosen as a fallback.
     */
    boolean isFallback;

    public abstract boolean loadInto(Activity activity, ViewGroup viewGroup, NetworkParams networkParams);

    protected abstract boolean canLoadInto(Activity activity, View adView);

    protected abstract boolean isAvailable();

    protected abstract int getNetworkId();

    void onStart(Activity activity) {
    }

    void onStop(Activity activity) {
    }

    void onDestroy(Activity activity) {
    }
}
