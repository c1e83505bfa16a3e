/*
 * Linear layout that paints the theme's list-selector drawable over its children, so press and
 * focus feedback covers the whole row. The drawable is read once in the constructor. It is kept in
 * step through the view's drawable-state, hotspot and jump callbacks, and is painted after the
 * children in draw().
 */
package com.sellanex.app.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SelectorLinearLayout extends LinearLayout {
    private final Drawable selector;
    /**
     * One-entry attribute set, so the selector sits at index 0 of the typed array.
     */
    private static final int[] listSelectorAttr = new int[] {android.R.attr.listSelector};

    public SelectorLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SelectorLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, listSelectorAttr, 0, 0);
        // This is null when the theme defines no list selector; every hook below then skips it.
        selector = typedArray.getDrawable(0);
        typedArray.recycle();

        if (selector != null) {
            setWillNotDraw(false); // need to indicate that it does draw something.
            selector.setCallback(this); // make sure drawable callbacks are routed to this view
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the selector on top of the background and children.
        super.draw(canvas);
        Drawable selector = this.selector;
        if (selector != null) {
            selector.setBounds(0, 0, getWidth(), getHeight()); // match bounds to our size
            selector.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        // Hotspots exist only from API 21, so older versions return before even the super call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        super.drawableHotspotChanged(x, y); // Delegate to super
        Drawable selector = this.selector;
        if (selector != null) {
            selector.setHotspot(x, y); // Pass event coordinates on
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable selector = this.selector;
        if ((selector != null) && (selector.isStateful())) {
            // The current state set, such as pressed or focused, is copied to the selector so it
            // shows the matching image.
            final int[] drawableState = getDrawableState();
            selector.setState(drawableState); // sync drawable state with ours
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        Drawable selector = this.selector;
        if (selector != null) {
            selector.jumpToCurrentState(); // sync selector to current state
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Recognising the selector lets the invalidations and animation frames it requests redraw
        // this view.
        return (who == selector) || super.verifyDrawable(who);
    }
}
