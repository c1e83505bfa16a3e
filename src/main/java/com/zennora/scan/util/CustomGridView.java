package com.zennora.scan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class CustomGridView extends GridView {
    public CustomGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Move events are consumed here so the grid itself does not scroll
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Down and up still pass through, so item taps keep working.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
