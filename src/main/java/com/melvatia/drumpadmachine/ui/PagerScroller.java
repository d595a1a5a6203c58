/*
 * Ignores the requested duration in startScroll and always passes DURATION_MS, so a page change
 * asked to run in 300 ms takes one second; the interpolator given to the constructor still shapes
 * the motion.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller that runs every page change over the same fixed duration.
 */
public class PagerScroller extends Scroller {
    private static final int DURATION_MS = 1000;

    public PagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION_MS);
    }
}
