/*
 * Measures as a normal ImageView first, then, if setScales gave two positive bounds and a picture
 * of known width is set, narrows to the width bound and takes the height that the picture's aspect
 * gives, capped at the height bound. With no scales or no picture, the normal measurement stands.
 * pos is only stored for callers and plays no part in measuring.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView as wide as its row that keeps its picture's aspect, within the size given by
 * setScales (the screen's). It also keeps the list position it was last bound to.
 */
public class ScaleImageView extends ImageView {
    private int scaleWidth;
    private int scaleHeight;
    private int pos = -1;

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScales(int width, int height) {
        scaleWidth = width;
        scaleHeight = height;
        // New bounds take effect only on the next measure pass, so a layout is requested here.
        requestLayout();
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable picture = getDrawable();
        if (scaleWidth > 0 && scaleHeight > 0 && picture != null && picture.getIntrinsicWidth() > 0) {
            int width = Math.min(getMeasuredWidth(), scaleWidth);
            // Integer division rounds down: a 1080-wide slot with an 800x600 picture gives
            // 1080*600/800 = 810, and with scaleWidth 720 the result is 720*600/800 = 540.
            int height = width * picture.getIntrinsicHeight() / picture.getIntrinsicWidth();
            // A picture taller than scaleHeight is cut to that height while the width stays, so in
            // that case the aspect is not kept.
            setMeasuredDimension(width, Math.min(height, scaleHeight));
        }
    }
}
