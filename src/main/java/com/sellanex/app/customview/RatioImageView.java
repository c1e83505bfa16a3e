/*
 * Image view that forces its measured size to a fixed proportion. After the normal measure pass it
 * keeps one side and derives the other by multiplying it by the ratio, which comes from XML
 * attributes or from setRatio. A ratio of zero or below leaves the standard measurement untouched.
 */
package com.sellanex.app.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RatioImageView extends AppCompatImageView {
    /**
     * Multiplier applied to the basis side; it stays -1 when the attribute is absent, which turns
     * resizing off.
     */
    private float ratio;
    private int ratioBasis = 0; //0: depends on width

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ratio = -1;
        readAttributes(context, attrs);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.ratio = -1;
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.sellanex.app.R.styleable.RatioImageView,0,0);
        // The -1 default leaves the ratio off.
        ratioBasis = typedArray.getInt(com.sellanex.app.R.styleable.RatioImageView_ratioBasis,0);
        ratio = typedArray.getFloat(com.sellanex.app.R.styleable.RatioImageView_ratio, -1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (ratio > 0) {
            int width = 0, height = 0;
            // Basis 0 keeps the measured width, so width 400 with ratio 0.75 gives height 300; any
            // other basis keeps the height and scales it into the width.
            if (ratioBasis == 0) {
                width = getMeasuredWidth();
                // The cast truncates toward zero, so 401 * 0.75 = 300.75 becomes 300.
                height = (int) (width * ratio);
            } else {
                height = getMeasuredHeight();
                width = (int) (height * ratio);
            }

            this.setMeasuredDimension(width, height);
        }
    }

    /**
     * A new layout pass is requested, so the new ratio resizes the view.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        this.requestLayout();
        // invalidate also forces a redraw, even when the new ratio gives the same size.
        this.invalidate();
    }
}
