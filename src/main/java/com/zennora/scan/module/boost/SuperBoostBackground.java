/*
 * A background of faint box images in three centered rows of 7, 5 and 2 that fade out one at a
 * time and then rebuild. The box size is fitted to the screen width when the layout inflates.
 * startFlicker builds the rows plus a timer that, after 1.3 s and then every 3 s, posts a step to
 * the main thread to fade the box at currentIndex over 1.8 s. Each finished fade lowers
 * currentIndex, and below 0 the views are cleared, the timer is cancelled and the cycle starts
 * again. Detaching from the window cancels the timer.
 */
package com.zennora.scan.module.boost;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellanex.app.R;
import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.MainThreadPoster;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SuperBoostBackground extends LinearLayout {
    private ArrayList<View> boxViews;
    private int boxSize;
    private int currentIndex;
    /**
     * Equals the 7 + 5 + 2 boxes that startFlicker adds. The fade step stops the timer once
     * currentIndex leaves 0 to boxCount - 1.
     */
    private int boxCount = 14;
    private Timer timer;
    private final Animator.AnimatorListener fadeEndListener = new FadeEndListener();

    class FadeEndListener extends AnimatorListenerAdapter {
        @Override
        public final void onAnimationEnd(Animator animator) {
            // The index steps down when a fade ends, not on the timer tick. With 3 s ticks and 1.8
            // s fades, each tick finds the previous box already faded.
            SuperBoostBackground.this.currentIndex = SuperBoostBackground.this.currentIndex - 1;
            if (SuperBoostBackground.this.currentIndex < 0) {
                // The 10 ms post runs the rebuild after this animation callback returns, not
                // inside it.
                SuperBoostBackground.this.postDelayed(new RestartRunnable(), 10L);
            }
        }

        class RestartRunnable implements Runnable {
            @Override
            public final void run() {
                // This also removes the content inflated from super_boost_bg, so later cycles hold
                // only the box rows.
                SuperBoostBackground.this.removeAllViews();
                if (SuperBoostBackground.this.timer != null) {
                    SuperBoostBackground.this.timer.cancel();
                }
                // boxViews must be emptied before startFlicker, which appends to it and sets
                // currentIndex from its size.
                SuperBoostBackground.this.boxViews.clear();
                SuperBoostBackground.this.startFlicker();
            }
        }
    }

    class FadeTask extends TimerTask {
        @Override
        public final void run() {
            MainThreadPoster.post(new FadeStepRunnable());
        }

        class FadeStepRunnable implements Runnable {
            @Override
            public final void run() {
                if (SuperBoostBackground.this.currentIndex >= SuperBoostBackground.this.boxCount || SuperBoostBackground.this.currentIndex < 0) {
                    SuperBoostBackground.this.timer.cancel();
                } else {
                    SuperBoostBackground.this.boxViews.get(SuperBoostBackground.this.currentIndex).animate().alpha(0.0f).setDuration(1800L).setListener(SuperBoostBackground.this.fadeEndListener).start();
                }
            }
        }
    }

    public SuperBoostBackground(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Adds one centered horizontal row of count boxes. Each box is boxSize square, has 1 dp
     * margins and is nearly transparent, and is appended to boxViews in order.
     */
    private void addRow(int count) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(linearLayout, layoutParams);
        for (int i = 0; i < count; i++) {
            int dpToPx = DisplayUtils.dpToPx(1.0f);
            ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.box);
            imageView.setAlpha(0.04f);
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(this.boxSize, this.boxSize);
            boxParams.setMargins(dpToPx, dpToPx, dpToPx, dpToPx);
            linearLayout.addView(imageView, boxParams);
            this.boxViews.add(imageView);
        }
    }

    public final void startFlicker() {
        addRow(7);
        addRow(5);
        addRow(2);
        // The last box added fades first, so indices run from 13 down to 0.
        this.currentIndex = this.boxViews.size() - 1;
        this.timer = new Timer();
        // For example, 14 boxes fade at 1.3 s, 4.3 s and so on up to 40.3 s, and the last fade
        // ends at about 42.1 s, when the cycle restarts.
        this.timer.schedule(new FadeTask(), 1300L, 3000L);
    }

    @Override
    public void onDetachedFromWindow() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        Display defaultDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        // Seven boxes plus 50 dp fit across. On a 1080 px screen at 3x density, (1080 - 150) / 7 =
        // 132 px.
        this.boxSize = (displayMetrics.widthPixels - DisplayUtils.dpToPx(50.0f)) / 7;
        LinearLayout.inflate(getContext(), R.layout.super_boost_bg, this);
        // Created after inflating and before startFlicker, which fills it.
        this.boxViews = new ArrayList<>();
        startFlicker();
    }
}
