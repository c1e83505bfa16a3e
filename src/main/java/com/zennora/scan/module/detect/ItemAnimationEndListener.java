/*
 * When a row's fade-in ends, shows the row's icon and starts it spinning. Any earlier rotation
 * animator is stopped, then a new endless one drives the icon's ScanRotationListener each frame.
 */
package com.zennora.scan.module.detect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

class ItemAnimationEndListener extends AnimatorListenerAdapter {
    final ScanItemView item;

    ItemAnimationEndListener(ScanItemView item) {
        this.item = item;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        ScanIconDrawable icon = item.icon;
        icon.hidden = false;
        icon.spinning = true;
        // Stops and detaches any earlier animator before it is replaced, so only the new one turns
        // the icon.
        icon.stopAnimation();
        // ofInt(0, 1) repeating forever serves only as a frame clock. Its values
        // are never read.
        icon.rotateAnimator = ValueAnimator.ofInt(0, 1);
        icon.rotateAnimator.addUpdateListener(icon.rotationListener);
        icon.rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        icon.rotateAnimator.start();
    }
}
