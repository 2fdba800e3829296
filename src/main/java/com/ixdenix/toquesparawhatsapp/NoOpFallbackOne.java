/*
 * An AdNetwork stub. loadInto, canLoadInto and isAvailable all return false, and getNetworkId
 * returns 0, so it never shows an ad.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpFallbackOne extends AdNetwork {
    @Override
    public final boolean loadInto(Activity activity, ViewGroup viewGroup, NetworkParams networkParams) {
        return false;
    }

    @Override
    protected final boolean canLoadInto(Activity activity, View adView) {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final int getNetworkId() {
        // Id 0 is shared with the other no-op networks, so lookups by id cannot tell them apart.
        return 0;
    }
}
