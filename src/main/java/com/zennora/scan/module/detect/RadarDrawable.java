/*
 * Draws the pre-rendered radar bitmap into bounds, rotated by angle, and zooms and fades it in
 * over 600 ms from the first frame it appears. Nothing is drawn unless animator is running and
 * RadarBackground's bitmap is ready. FrameUpdateListener, used as an update listener, adds 5
 * degrees to angle and invalidates on each frame, which produces the sweep.
 */
package com.zennora.scan.module.detect;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.AnimationUtils;

import app.ui.graphics.drawable.BaseDrawable;
import com.zennora.scan.util.InterpolatorUtils;

final class RadarDrawable extends BaseDrawable {
    final Rect bounds = new Rect();
    final ValueAnimator.AnimatorUpdateListener frameListener = new FrameUpdateListener();
    ValueAnimator animator;
    boolean active;

    private final TimingState timing = new TimingState();
    private int angle;

    public RadarDrawable() {
        super((byte) 0);
    }

    public final boolean isAnimating() {
        // False before any animator is assigned.
        return animator != null && animator.isRunning();
    }

    @Override
    public final void draw(Canvas canvas) {
        if (isAnimating()) {
            Bitmap bitmap = RadarBackground.getBitmap();
            if (bitmap != null) {
                // The start time is fixed on the first frame that actually draws, so the fade-in
                // begins when the bitmap appears, not when animator starts.
                if (timing.startTime <= 0) {
                    timing.startTime = AnimationUtils.currentAnimationTimeMillis();
                }
                canvas.save();
                float progress = InterpolatorUtils.getAnimationProgress(timing.startTime, 0L, timing.duration);
                // The progress scales the alpha. For example, 0.5 gives (int) 127.5 = 127.
                paint.setAlpha((int) (progress * 255.0f));
                canvas.rotate(angle, bounds.centerX(), bounds.centerY());
                // Scaling about the centre makes the radar grow outward from the middle.
                canvas.scale(progress, progress, bounds.centerX(), bounds.centerY());
                canvas.drawBitmap(bitmap, null, bounds, paint);
                canvas.restore();
            }
        }
    }

    private final class TimingState {
        long startTime;
        /**
         * Length of the fade-in and zoom in milliseconds.
         */
        long duration = 600L;
    }

    class FrameUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            // Five degrees per frame, with no wrap at 360.
            angle += 5;
            invalidateSelf();
        }
    }
}
