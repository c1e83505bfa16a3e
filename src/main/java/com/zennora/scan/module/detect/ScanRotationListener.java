/*
 * Passes each frame of a ScanIconDrawable's rotateAnimator to advanceRotation, which turns the
 * scanning icon 20 degrees.
 */
package com.zennora.scan.module.detect;

import android.animation.ValueAnimator;

class ScanRotationListener implements ValueAnimator.AnimatorUpdateListener {
    final ScanIconDrawable drawable;

    ScanRotationListener(ScanIconDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        drawable.advanceRotation();
    }
}
