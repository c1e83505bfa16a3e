/*
 * Shared animation timing helpers. It provides a decelerate interpolator, a progress value clamped
 * to the range 0 to 1, and a builder that spreads keyframes evenly over the animation fraction
 * with values taken from a caller's callback.
 */
package com.zennora.scan.util;

import android.animation.Keyframe;
import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public final class InterpolatorUtils {
    public static final TimeInterpolator decelerator = new DecelerateInterpolator();

    public interface ValueProvider {
        float valueAt(int index, float value);
    }

    static {
        new OvershootInterpolator();
        new OvershootInterpolator(1.0f);
        new AccelerateInterpolator();
    }

    // Progress between 0 and 1 of an animation started at startTime
    public static float getAnimationProgress(long startTime, long delay, long duration) {
        // A start time of 0 means the animation has not started, so the result is 0. Example:
        // startTime 1000, delay 100, duration 400 and current time 1300 give (1300-100-1000)/400 =
        // 0.5. Before the delay ends the value is clamped to 0, and after the end it is clamped to
        // 1.
        if (startTime == 0) {
            return 0.0f;
        }
        return Math.max(Math.min(1.0f, (AnimationUtils.currentAnimationTimeMillis() - delay - startTime) * 1.0f / ((float) duration)), 0.0f);
    }

    /**
     * Keyframe i sits at fraction i/(count-1), so a count of 5 gives 0, 0.25, 0.5, 0.75 and 1. The
     * provider receives the same value for every frame. count must be at least 2 so that the step
     * is finite.
     */
    public static Keyframe[] createKeyframes(int count, float value, ValueProvider valueProvider) {
        Keyframe[] keyframeArr = new Keyframe[count];
        float step = 1.0f / ((float) (count - 1));
        for (int i = 0; i < count; i++) {
            keyframeArr[i] = Keyframe.ofFloat(((float) i) * step, valueProvider.valueAt(i, value));
        }
        return keyframeArr;
    }
}
