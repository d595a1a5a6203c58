/*
 * Turns cross-fading on at construction, so during a transition the first layer fades out as the
 * second fades in rather than being drawn under it at full opacity.
 */
package com.melvatia.drumpadmachine.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/**
 * A TransitionDrawable that fades the first layer out while the second fades in.
 */
public class CrossfadeDrawable extends TransitionDrawable {
    public CrossfadeDrawable(Drawable[] layers) {
        super(layers);
        setCrossFadeEnabled(true);
    }
}
