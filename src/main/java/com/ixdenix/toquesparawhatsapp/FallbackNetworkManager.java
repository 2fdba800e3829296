/*
 * Holds one static slot per ad network and forwards activity start, stop and destroy to each
 * network that exists. As an AdFallbackListener it moves a shared index through numbered fallback
 * positions, picks the network tied to a position, makes itself that network's listener and asks
 * the network to load into the matching ad view. All fields are static, so every instance of this
 * class shares the same networks and the same index.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.view.View;

public final class FallbackNetworkManager implements AdFallbackListener {
    /**
     * Switch for the LeadBolt position, fixed at class load. It is false here, so
     * getNextFallbackNetwork picks no network.
     */
    private static final boolean LEADBOLT_ENABLED;
    private static final boolean ALT_NETWORK_ENABLED;
    /**
     * Slots for each network. A null slot is skipped by every dispatch method and is never created
     * there.
     */
    private static FallbackNetworkTwo mFallbackNetworkTwo;
    private static NoOpFallbackOne mNoOpFallbackOne;
    private static NoOpFallbackTwo mNoOpFallbackTwo;
    private static NoOpFallbackThree mNoOpFallbackThree;
    private static NoOpFallbackFour mNoOpFallbackFour;
    private static NoOpFallbackFive mNoOpFallbackFive;
    private static FallbackNetworkFive mFallbackNetworkFive;
    private static LeadBoltNetwork mLeadBoltNetwork;
    private static FallbackNetworkSix mFallbackNetworkSix;
    private static FallbackNetworkThree mFallbackNetworkThree;
    private static FallbackNetworkSeven mFallbackNetworkSeven;
    private static FallbackNetworkFour mFallbackNetworkFour;
    private static FallbackNetworkOne mFallbackNetworkOne;
    private static FallbackNetworkEight mFallbackNetworkEight;
    /**
     * Last position tried by getNextFallbackNetwork. resetFallbackIndex sets it to 0, and each
     * search adds one before looking, so the first search after a reset starts at position 1.
     */
    private static int mCurrentFallbackIndex;
    private static boolean active = false;
    private static int fallbackSlot1 = -1;
    private static int fallbackSlot2 = -1;
    private static int fallbackSlot3 = -1;
    private static int fallbackSlot4 = -1;
    private static int fallbackSlot5 = -1;
    private static int fallbackSlot6 = 0;
    private static int fallbackSlot7 = -1;
    private static int fallbackSlot8 = -1;
    private static int fallbackSlot9 = -1;
    private static int fallbackSlot10 = -1;
    private static int fallbackSlot11 = -1;
    private static int fallbackSlot12 = -1;
    private static int fallbackSlot13 = -1;
    private static int fallbackSlot14 = -1;
    private static int fallbackSlot15 = -1;
    private static int fallbackSlot16 = -1;
    private static int fallbackSlot17 = -1;
    private static int fallbackSlot18 = -1;
    private static int fallbackSlot19 = -1;
    private static int fallbackSlot20 = -1;
    private static int fallbackSlot21 = -1;
    private static int fallbackSlot22 = -1;
    private static int fallbackSlot23 = -1;
    private static int fallbackSlot24 = -1;
    private static int fallbackSlot25 = -1;
    private static int fallbackSlot26 = -1;
    private static int fallbackSlot27 = -1;
    private static int fallbackSlot28 = -1;

    /**
     * Highest position that getNextFallbackNetwork searches, set in the static block.
     */
    private static final int MAX_FALLBACK_INDEX;

    static {
        LEADBOLT_ENABLED = false;
        ALT_NETWORK_ENABLED = false;
        // Either flag value gives 9: max(0, 9) or max(1, 9).
        MAX_FALLBACK_INDEX = Math.max(LEADBOLT_ENABLED ? 1 : 0, 9);
    }

    /**
     * Forwards onStart to each existing network in a fixed order: One, Two, Three, NoOpOne, Four,
     * LeadBolt, Five, NoOpFour, Six, NoOpFive, Seven, NoOpThree, NoOpTwo, Eight. The stop and
     * destroy dispatchers use the same order.
     */
    final static void dispatchActivityStart(Activity activity) {
        if (mFallbackNetworkOne != null) {
            mFallbackNetworkOne.onStart(activity);
        }
        if (mFallbackNetworkTwo != null) {
            mFallbackNetworkTwo.onStart(activity);
        }
        if (mFallbackNetworkThree != null) {
            mFallbackNetworkThree.onStart(activity);
        }
        if (mNoOpFallbackOne != null) {
            mNoOpFallbackOne.onStart(activity);
        }
        if (mFallbackNetworkFour != null) {
            mFallbackNetworkFour.onStart(activity);
        }
        if (mLeadBoltNetwork != null) {
            mLeadBoltNetwork.onStart(activity);
        }
        if (mFallbackNetworkFive != null) {
            mFallbackNetworkFive.onStart(activity);
        }
        if (mNoOpFallbackFour != null) {
            mNoOpFallbackFour.onStart(activity);
        }
        if (mFallbackNetworkSix != null) {
            mFallbackNetworkSix.onStart(activity);
        }
        if (mNoOpFallbackFive != null) {
            mNoOpFallbackFive.onStart(activity);
        }
        if (mFallbackNetworkSeven != null) {
            mFallbackNetworkSeven.onStart(activity);
        }
        if (mNoOpFallbackThree != null) {
            mNoOpFallbackThree.onStart(activity);
        }
        if (mNoOpFallbackTwo != null) {
            mNoOpFallbackTwo.onStart(activity);
        }
        if (mFallbackNetworkEight != null) {
            mFallbackNetworkEight.onStart(activity);
        }
    }

    final static void checkFallbackNetworks() {
        if (mFallbackNetworkOne != null) {
            FallbackNetworkOne fallbackNetwork = mFallbackNetworkOne;
        }
        if (mFallbackNetworkTwo != null) {
            FallbackNetworkTwo fallbackNetwork = mFallbackNetworkTwo;
        }
        if (mFallbackNetworkThree != null) {
            FallbackNetworkThree fallbackNetwork = mFallbackNetworkThree;
        }
        if (mNoOpFallbackOne != null) {
            NoOpFallbackOne fallbackNetwork = mNoOpFallbackOne;
        }
        if (mFallbackNetworkFour != null) {
            FallbackNetworkFour fallbackNetwork = mFallbackNetworkFour;
        }
        if (mLeadBoltNetwork != null) {
            LeadBoltNetwork fallbackNetwork = mLeadBoltNetwork;
        }
        if (mFallbackNetworkFive != null) {
            FallbackNetworkFive fallbackNetwork = mFallbackNetworkFive;
        }
        if (mNoOpFallbackFour != null) {
            NoOpFallbackFour fallbackNetwork = mNoOpFallbackFour;
        }
        if (mFallbackNetworkSix != null) {
            FallbackNetworkSix fallbackNetwork = mFallbackNetworkSix;
        }
        if (mNoOpFallbackFive != null) {
            NoOpFallbackFive fallbackNetwork = mNoOpFallbackFive;
        }
        if (mFallbackNetworkSeven != null) {
            FallbackNetworkSeven fallbackNetwork = mFallbackNetworkSeven;
        }
        if (mNoOpFallbackThree != null) {
            NoOpFallbackThree fallbackNetwork = mNoOpFallbackThree;
        }
        if (mNoOpFallbackTwo != null) {
            NoOpFallbackTwo fallbackNetwork = mNoOpFallbackTwo;
        }
        if (mFallbackNetworkEight != null) {
            FallbackNetworkEight fallbackNetwork = mFallbackNetworkEight;
        }
    }

    /**
     * Forwards onStop to each network that exists, in the same order as dispatchActivityStart.
     * Slots that are still null are skipped.
     */
    final static void dispatchActivityStop(Activity activity) {
        if (mFallbackNetworkOne != null) {
            mFallbackNetworkOne.onStop(activity);
        }
        if (mFallbackNetworkTwo != null) {
            mFallbackNetworkTwo.onStop(activity);
        }
        if (mFallbackNetworkThree != null) {
            mFallbackNetworkThree.onStop(activity);
        }
        if (mNoOpFallbackOne != null) {
            mNoOpFallbackOne.onStop(activity);
        }
        if (mFallbackNetworkFour != null) {
            mFallbackNetworkFour.onStop(activity);
        }
        if (mLeadBoltNetwork != null) {
            mLeadBoltNetwork.onStop(activity);
        }
        if (mFallbackNetworkFive != null) {
            mFallbackNetworkFive.onStop(activity);
        }
        if (mNoOpFallbackFour != null) {
            mNoOpFallbackFour.onStop(activity);
        }
        if (mFallbackNetworkSix != null) {
            mFallbackNetworkSix.onStop(activity);
        }
        if (mNoOpFallbackFive != null) {
            mNoOpFallbackFive.onStop(activity);
        }
        if (mFallbackNetworkSeven != null) {
            mFallbackNetworkSeven.onStop(activity);
        }
        if (mNoOpFallbackThree != null) {
            mNoOpFallbackThree.onStop(activity);
        }
        if (mNoOpFallbackTwo != null) {
            mNoOpFallbackTwo.onStop(activity);
        }
        if (mFallbackNetworkEight != null) {
            mFallbackNetworkEight.onStop(activity);
        }
    }

    final static void checkFallbackNetworksAgain() {
        if (mFallbackNetworkOne != null) {
            FallbackNetworkOne fallbackNetwork = mFallbackNetworkOne;
        }
        if (mFallbackNetworkTwo != null) {
            FallbackNetworkTwo fallbackNetwork = mFallbackNetworkTwo;
        }
        if (mFallbackNetworkThree != null) {
            FallbackNetworkThree fallbackNetwork = mFallbackNetworkThree;
        }
        if (mNoOpFallbackOne != null) {
            NoOpFallbackOne fallbackNetwork = mNoOpFallbackOne;
        }
        if (mFallbackNetworkFour != null) {
            FallbackNetworkFour fallbackNetwork = mFallbackNetworkFour;
        }
        if (mLeadBoltNetwork != null) {
            LeadBoltNetwork fallbackNetwork = mLeadBoltNetwork;
        }
        if (mFallbackNetworkFive != null) {
            FallbackNetworkFive fallbackNetwork = mFallbackNetworkFive;
        }
        if (mNoOpFallbackFour != null) {
            NoOpFallbackFour fallbackNetwork = mNoOpFallbackFour;
        }
        if (mFallbackNetworkSix != null) {
            FallbackNetworkSix fallbackNetwork = mFallbackNetworkSix;
        }
        if (mNoOpFallbackFive != null) {
            NoOpFallbackFive fallbackNetwork = mNoOpFallbackFive;
        }
        if (mFallbackNetworkSeven != null) {
            FallbackNetworkSeven fallbackNetwork = mFallbackNetworkSeven;
        }
        if (mNoOpFallbackThree != null) {
            NoOpFallbackThree fallbackNetwork = mNoOpFallbackThree;
        }
        if (mNoOpFallbackTwo != null) {
            NoOpFallbackTwo fallbackNetwork = mNoOpFallbackTwo;
        }
        if (mFallbackNetworkEight != null) {
            FallbackNetworkEight fallbackNetwork = mFallbackNetworkEight;
        }
    }

    /**
     * Forwards onDestroy in the same order. The static slots keep their instances afterwards, so a
     * later activity's start dispatch reaches the same objects.
     */
    final static void dispatchActivityDestroy(Activity activity) {
        if (mFallbackNetworkOne != null) {
            mFallbackNetworkOne.onDestroy(activity);
        }
        if (mFallbackNetworkTwo != null) {
            mFallbackNetworkTwo.onDestroy(activity);
        }
        if (mFallbackNetworkThree != null) {
            mFallbackNetworkThree.onDestroy(activity);
        }
        if (mNoOpFallbackOne != null) {
            mNoOpFallbackOne.onDestroy(activity);
        }
        if (mFallbackNetworkFour != null) {
            mFallbackNetworkFour.onDestroy(activity);
        }
        if (mLeadBoltNetwork != null) {
            mLeadBoltNetwork.onDestroy(activity);
        }
        if (mFallbackNetworkFive != null) {
            mFallbackNetworkFive.onDestroy(activity);
        }
        if (mNoOpFallbackFour != null) {
            mNoOpFallbackFour.onDestroy(activity);
        }
        if (mFallbackNetworkSix != null) {
            mFallbackNetworkSix.onDestroy(activity);
        }
        if (mNoOpFallbackFive != null) {
            mNoOpFallbackFive.onDestroy(activity);
        }
        if (mFallbackNetworkSeven != null) {
            mFallbackNetworkSeven.onDestroy(activity);
        }
        if (mNoOpFallbackThree != null) {
            mNoOpFallbackThree.onDestroy(activity);
        }
        if (mNoOpFallbackTwo != null) {
            mNoOpFallbackTwo.onDestroy(activity);
        }
        if (mFallbackNetworkEight != null) {
            mFallbackNetworkEight.onDestroy(activity);
        }
    }

    final static void releaseFallbacks() {
    }

    @Override
    public final void resetFallbackIndex() {
        mCurrentFallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View adView) {
        AdNetwork adNetwork = null;
        if (adView != null) {
            // Example: after a reset the index becomes 1 and the loop checks positions 1 to 9, and
            // a second call starts at 2. Once the stored index reaches 9, the next call starts at
            // 10 and the loop body never runs.
            int index = mCurrentFallbackIndex + 1;
            mCurrentFallbackIndex = index;
            // Only LeadBolt is tied to a slot, and only when it is enabled.
            for (; index <= MAX_FALLBACK_INDEX; index++) {
                // With LEADBOLT_ENABLED false this test is true for every position, so each pass
                // continues and adNetwork stays null.
                if (!LEADBOLT_ENABLED || index != -1) {
                    continue;
                }
                // LeadBolt is created on its first selection and kept in its static slot, so later
                // lifecycle dispatches reach it.
                if (mLeadBoltNetwork == null) {
                    mLeadBoltNetwork = new LeadBoltNetwork();
                }
                adNetwork = mLeadBoltNetwork;
                break;
            }
            // The chosen network gets this manager as its listener and is marked as a fallback
            // before it is asked to load.
            if (adNetwork != null) {
                adNetwork.listener = this;
                adNetwork.isFallback = true;
            }
            if (adNetwork != null) {
                // The ad view is searched for a view matching the network's id. If none is found,
                // the network stays configured but nothing is loaded.
                View nativeAdView = AdViewHelper.findAdView(adView, adNetwork.getNetworkId());
                if (nativeAdView != null) {
                    // The result is not checked here, so a refused load does not move the index by
                    // itself.
                    adNetwork.canLoadInto(activity, nativeAdView);
                }
            }
        }
    }
}
