package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width in the aspect given by setScales. It also keeps the
 * list position it was last bound to.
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
        if (scaleWidth > 0 && scaleHeight > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, width * scaleHeight / scaleWidth);
        }
    }
}
