/*
 * Builds a square radar view, 25/36 of the screen width on each side, with a network-type icon
 * centered in it. Its background is a RadarDrawable driven by a ValueAnimator that repeats
 * forever. On a 1080 px wide screen, viewSize is 750 px, the icon bitmap is 187 px and its
 * circular wrapper is 375 px. The icon starts at zero scale and grows in after inflation.
 */
package com.zennora.scan.module.detect;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sellanex.app.R;
import com.zennora.scan.util.NetworkUtils;
import com.zennora.scan.util.SystemUtils;
import com.zennora.scan.util.ShapeUtils;

public class DetectAnimatorView extends FrameLayout {

    /**
     * Computed once per class load; the multiply comes before the divide, so 1080 * 25 / 36 = 750
     * with no early truncation.
     */
    static final int viewSize = SystemUtils.getScreenWidth() * 25 / 36;

    final RadarDrawable pulseDrawable = new RadarDrawable();

    ImageView iconView;

    public DetectAnimatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Network type 1 selects the Wi-Fi icon; any other type selects the mobile icon.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), NetworkUtils.getNetworkType() == 1 ? R.drawable.icon_wifi : R.drawable.icon_mobile);
        iconView = new ImageView(context, attributeSet);
        // The shifts take a quarter of viewSize for the bitmap and half of it, below, for the
        // wrapper, so the bitmap sits inside its background with room around it.
        iconView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, viewSize >> 2, viewSize >> 2, true));
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setBackgroundResource(R.drawable.bg_detect_icon_wrapper);
        // Zero scale hides the icon until onFinishInflate grows it back to full size 300 ms later.
        iconView.setScaleX(0.0F);
        iconView.setScaleY(0.0F);
        addView(iconView, new LayoutParams(viewSize >> 1, viewSize >> 1, Gravity.CENTER));
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // The drawable's bounds cover the whole square that onMeasure reports.
        pulseDrawable.bounds.set(new Rect(0, 0, viewSize, viewSize));
        iconView.animate().scaleX(1.0F).scaleY(1.0F).setStartDelay(300L).start();
        ShapeUtils.setBackground(this, pulseDrawable);
        RadarDrawable drawable = this.pulseDrawable;
        // Stop a running pulse before restarting it
        if (drawable.isAnimating()) {
            drawable.animator.removeAllUpdateListeners();
            drawable.animator.removeAllListeners();
            drawable.animator.cancel();
            drawable.animator = null;
            drawable.invalidateSelf();
        }
        drawable.active = false;
        // frameListener gets every update of this 0-to-1 animation, and a null interpolator makes
        // the animator run linearly.
        drawable.animator = ValueAnimator.ofInt(0, 1);
        // The pulse repeats until cancelled.
        drawable.animator.setRepeatCount(ValueAnimator.INFINITE);
        drawable.animator.setStartDelay(50L);
        drawable.animator.addUpdateListener(drawable.frameListener);
        drawable.animator.setInterpolator(null);
        drawable.animator.start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Always reports a viewSize square, whatever the parent offers.
        setMeasuredDimension(viewSize, viewSize);
    }

}
