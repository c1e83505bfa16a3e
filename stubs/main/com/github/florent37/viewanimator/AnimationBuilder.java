/*
 * Builds one ObjectAnimator per view for each property call; after dp(), translationY values are
 * multiplied by each view's display density, and duration and start go to the ViewAnimator.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ViewAnimator library (not served here): the animations of some views that
 * run together, on Android's own property animators.
 */
public class AnimationBuilder {
    private final ViewAnimator viewAnimator;
    private final View[] views;
    private final List<Animator> animators = new ArrayList<>();
    private boolean dp = false;

    AnimationBuilder(ViewAnimator viewAnimator, View... views) {
        this.viewAnimator = viewAnimator;
        this.views = views;
    }

    public AnimationBuilder dp() {
        dp = true;
        return this;
    }

    public AnimationBuilder alpha(float... values) {
        return property("alpha", values, false);
    }

    public AnimationBuilder translationY(float... values) {
        return property("translationY", values, dp);
    }

    public AnimationBuilder rotation(float... values) {
        return property("rotation", values, false);
    }

    public AnimationBuilder duration(long duration) {
        viewAnimator.duration(duration);
        return this;
    }

    public AnimationBuilder andAnimate(View... views) {
        return viewAnimator.addAnimationBuilder(views);
    }

    public AnimationBuilder thenAnimate(View... views) {
        return viewAnimator.thenAnimate(views);
    }

    public ViewAnimator start() {
        viewAnimator.start();
        return viewAnimator;
    }

    List<Animator> createAnimators() {
        return animators;
    }

    private AnimationBuilder property(String name, float[] values, boolean inDp) {
        for (View view : views) {
            float[] scaled = values.clone();
            if (inDp) {
                float density = view.getResources().getDisplayMetrics().density;
                for (int i = 0; i < scaled.length; i++) {
                    scaled[i] *= density;
                }
            }
            animators.add(ObjectAnimator.ofFloat(view, name, scaled));
        }
        return this;
    }
}
