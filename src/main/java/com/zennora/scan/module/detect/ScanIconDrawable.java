/*
 * Draws a row's status icon. Nothing is drawn while hidden. While spinning, the scanning bitmap is
 * drawn rotated by rotation; otherwise the warning or ok bitmap is drawn, chosen by warning. Each
 * instance decodes its own three bitmaps in the constructor. rotateAnimator is created by
 * ItemAnimationEndListener and drives rotationListener, which calls advanceRotation every frame.
 * stopAnimation detaches and cancels that animator.
 */
package com.zennora.scan.module.detect;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.sellanex.app.R;

import app.ui.graphics.drawable.BaseDrawable;
import ss.OLOApplication;

class ScanIconDrawable extends BaseDrawable {
    private final Bitmap scanningIcon;
    private final Bitmap okIcon;
    private final Bitmap warningIcon;
    /**
     * Stays hidden until the row's fade-in ends and ItemAnimationEndListener clears it.
     */
    boolean hidden = true;
    boolean spinning = true;
    ValueAnimator rotateAnimator;
    final ValueAnimator.AnimatorUpdateListener rotationListener = new ScanRotationListener(this);
    boolean warning;
    public int rotation;

    ScanIconDrawable() {
        super((byte) 0);
        scanningIcon = BitmapFactory.decodeResource(OLOApplication.instance.getResources(), R.drawable.icon_detect_scanning);
        okIcon = BitmapFactory.decodeResource(OLOApplication.instance.getResources(), R.drawable.icon_detect_scan_ok);
        warningIcon = BitmapFactory.decodeResource(OLOApplication.instance.getResources(), R.drawable.icon_detect_scan_warning);
    }

    public final void stopAnimation() {
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            // Listeners are removed before cancel, so no further update or end callbacks fire.
            rotateAnimator.removeAllUpdateListeners();
            rotateAnimator.removeAllListeners();
            rotateAnimator.cancel();
        }
        // Invalidates even when no animator ran, so changes just made to spinning or warning are
        // drawn.
        invalidateSelf();
    }

    public void advanceRotation() {
        // Adds 20 degrees per frame, with no wrap at 360.
        rotation += 20;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!hidden) {
            Rect bounds = getBounds();
            if (spinning) {
                canvas.save();
                canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
                canvas.drawBitmap(scanningIcon, null, bounds, null);
                canvas.restore();
                // Returning here keeps the result icon from being drawn over the spinner.
                return;
            }
            canvas.drawBitmap(warning ? warningIcon : okIcon, null, bounds, null);
        }
    }
}
