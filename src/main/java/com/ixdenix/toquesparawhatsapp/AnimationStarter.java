/*
 * Starts a stored animation on a view when run. The view is held weakly, so a pending runnable
 * does not keep it alive.
 */
package com.ixdenix.toquesparawhatsapp;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animationToStart) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animationToStart;
    }

    public final void run() {
        View view = viewRef.get();
        Animation anim = this.animation;
        if (view != null && anim != null) {
            // A view set to GONE is skipped, but an INVISIBLE view still gets the animation.
            if (view.getVisibility() != View.GONE) view.startAnimation(anim);
        }
    }
}
