package com.zennora.scan.module.detect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;

class ItemColorStartListener extends AnimatorListenerAdapter {
    final ScanItemView item;

    ItemColorStartListener(ScanItemView item) {
        this.item = item;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        // Flagged rows take the warning colour. Other rows take opaque white.
        item.setTextColor(item.problem ? -206517 : Color.WHITE);
    }
}
