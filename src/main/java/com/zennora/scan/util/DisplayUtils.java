package com.zennora.scan.util;

import android.util.TypedValue;

import ss.OLOApplication;

public final class DisplayUtils {
    public static int getDimenPixelSize(int resId) {
        return OLOApplication.Companion.getContext().getResources().getDimensionPixelSize(resId);
    }

    public static int dpToPx(float dp) {
        // The result is rounded to the nearest pixel, so 10 dp at density
        // 1.5 gives 15.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, OLOApplication.Companion.getContext().getResources().getDisplayMetrics()));
    }
}
