/*
 * Builds a solid rounded-rectangle background from an ARGB colour and a corner radius in pixels,
 * and sets a drawable as a view's background.
 */
package com.zennora.scan.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ShapeUtils {

    public static Drawable createRoundedDrawable(int argb, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(argb);
        drawable.setCornerRadius(radiusPx);
        return drawable;
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
