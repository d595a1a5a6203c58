/*
 * An ImageView that only stores an int set by setPosition and returned by getLastPosition; it adds
 * no drawing or loading of its own.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView filled from a background load. It keeps the list position it was last bound to, so
 * a load that finishes after the row was reused can tell it no longer applies.
 */
public class AsyncImageView extends ImageView {
    /**
     * Starts at -1 until setPosition is first called, so a comparison with a real list position
     * fails for a view never bound.
     */
    private int lastPosition = -1;

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        lastPosition = position;
    }

    public int getLastPosition() {
        return lastPosition;
    }
}
