// Stand-in for an outside ad SDK (the LeadBolt network): it loads and shows nothing.
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class LeadBoltNetwork extends AdNetwork {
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
        return 0;
    }
}
