package com.zennora.scan.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that fills its width and takes the height its picture's proportions give.
 */
public class FitWidthImageView extends AppCompatImageView {
    public FitWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyFitWidth() {
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
