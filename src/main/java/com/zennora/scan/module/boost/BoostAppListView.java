/*
 * Shows the apps being boosted one at a time, each icon popping in and then flying down to the
 * boost button while a "n / total" counter advances, and then plays the rocket animation. A Timer
 * ticks every 3000 ms after an 800 ms delay and posts each tick to the main thread. Each tick
 * starts the 800 ms pop-in, whose end starts the 1000 ms fly, whose end moves the counter and
 * currentIndex on. The timer tasks and the three listeners share currentIndex and appCount. Once
 * every icon has flown, the rocket step runs and the next tick cancels the timer.
 */
package com.zennora.scan.module.boost;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sellanex.app.R;
import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.MainThreadPoster;

import app.model3.AppBoosterInfo;
import ss.OLOApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BoostAppListView extends LinearLayout {

    /**
     * Receives message 100 from FadeEndListener when a fade it listens to has ended.
     */
    public Handler handler;

    ArrayList<AppBoosterInfo> apps;

    private ImageView appIcon;

    private ImageView lightBlackView;

    public ImageView blackBoosterView;

    public ImageView rocketView;

    /**
     * Set by FadeEndListener at the end of the fade; the constructor clears it.
     */
    public boolean animationDone;

    /**
     * When true, FadeEndListener still marks the animation done but does not send message 100.
     */
    public boolean cancelled;

    public final Animator.AnimatorListener fadeEndListener = new FadeEndListener();

    public ImageView lightGrayView;

    public View boostButton;

    /**
     * Index into iconDrawables of the icon now on screen; reaching appCount ends the icon loop.
     */
    public int currentIndex = 0;

    public int appCount;

    public Timer timer;

    private TextView descView;

    private TextView titleView;

    private final Animator.AnimatorListener moveEndListener = new MoveEndListener();

    private final Animator.AnimatorListener counterEndListener = new CounterEndListener();

    private List<Drawable> iconDrawables;

    public BoostAppListView(Context context, ArrayList<AppBoosterInfo> appBoosterInfos, Handler handler) {
        super(context);
        this.apps = appBoosterInfos;
        this.handler = handler;
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_tool_super_boost_app_list, this);
        Display defaultDisplay = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        // Seven icons fit across the width less 50 dp; for example, 1080 px at density 3 gives
        // (1080 - 150) / 7 = 132 px, since integer division drops the remainder.
        int iconSize = (metrics.widthPixels - DisplayUtils.dpToPx(50.0F)) / 7;
        appIcon = (ImageView)findViewById(R.id.boost_app_icon);
        titleView = findViewById(R.id.progress_title);
        LayoutParams titleParams = (LayoutParams)titleView.getLayoutParams();
        // Places the title two icon heights plus a fifth of one plus 4 dp below the top; 132 px
        // icons at density 3 give 26 + 264 + 12 = 302 px, and the description then sits 18 dp (54
        // px) lower, at 356.
        int topMargin = iconSize / 5 + iconSize * 2 + DisplayUtils.dpToPx(4.0F);
        titleParams.setMargins(0, topMargin, 0, 0);
        titleView.setLayoutParams(titleParams);
        descView = findViewById(R.id.progress_desc);
        LayoutParams descParams = (LayoutParams)descView.getLayoutParams();
        topMargin += DisplayUtils.dpToPx(18.0F);
        descParams.setMargins(0, topMargin, 0, 0);
        descView.setLayoutParams(descParams);
        boostButton = findViewById(R.id.boost_btn);
        lightGrayView = (ImageView)findViewById(R.id.booster_light_gray);
        lightBlackView = (ImageView)findViewById(R.id.booster_light_black);
        blackBoosterView = (ImageView)findViewById(R.id.booster_black);
        rocketView = (ImageView)findViewById(R.id.booster_rocket);
        ImageView backButton = (ImageView)findViewById(R.id.back_button);
        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same back-arrow resource.
        Drawable backDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(OLOApplication.Companion.getContext(), R.drawable.icon_back_arrow).mutate());
        DrawableCompat.setTint(backDrawable, ContextCompat.getColor(getContext(), R.color.colorBaseBackBackground));
        backButton.setImageDrawable(backDrawable);
        animationDone = false;
        cancelled = false;
        iconDrawables = new ArrayList<>();
        // With an empty list no timer starts, appCount stays 0 and the counter text is left as the
        // layout set it.
        if (!apps.isEmpty() && apps.size() > 0) {
            appCount = apps.size();
            descView.setText("1" + " / " + appCount);
            // Icons are copied in list order, so iconDrawables.get(currentIndex) always matches
            // the app being counted.
            for (AppBoosterInfo appInfo : apps) {
                iconDrawables.add(appInfo.icon);
            }
            timer = new Timer();
            // One icon cycle takes 800 + 1000 = 1800 ms, which is shorter than the 3000 ms period,
            // so each cycle ends before the next tick. The Timer runs on its own thread, which is
            // why SlideTimerTask posts its work to the main thread.
            timer.schedule(new SlideTimerTask(), 800L, 3000L);
        }
    }

    /**
     * Runs when an icon finishes flying to the button and moves the loop on to the next app.
     */
    class CounterEndListener extends AnimatorListenerAdapter {
        CounterEndListener() {
        }

        @Override
        public final void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            // Puts the icon back in place and hides it, so the next pop-in starts from the
            // original spot.
            appIcon.setTranslationY(0);
            appIcon.setAlpha(0);
            // Shows the number of the icon that just finished, capped at appCount; with
            // currentIndex 2 and appCount 3 it shows "3 / 3".
            descView.setText(Math.min(currentIndex + 1, appCount) + " / " + appCount);
            ++currentIndex;
            // Preloads the next icon; after the last one it runs the rocket step.
            if (currentIndex < appCount) {
                appIcon.setImageDrawable(iconDrawables.get(currentIndex));
            } else {
                startRocketAnimation(BoostAppListView.this);
            }
        }
    }

    class FadeEndListener extends AnimatorListenerAdapter {
        FadeEndListener() {
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            animationDone = true;
            if (!cancelled) {
                // Message 100 goes out 300 ms after the fade ends, unless the view was cancelled.
                handler.sendEmptyMessageDelayed(100, 300L);
            }
        }
    }

    /**
     * Animates the icon by the vertical screen distance between its top and the boost button's
     * top; an icon at y 400 and a button at y 1500 move 1100 px down while fading to 0 over 1000
     * ms.
     */
    static void flyIconToButton(BoostAppListView listView) {
        int[] iconLocation = new int[]{0, 0};
        listView.appIcon.getLocationOnScreen(iconLocation);
        int iconTop = iconLocation[1];
        int[] buttonLocation = new int[]{0, 0};
        listView.boostButton.getLocationOnScreen(buttonLocation);
        int buttonTop = buttonLocation[1];
        float translationY = (float)(buttonTop - iconTop);
        // Alpha is set back to 1 first, so the fade-out always starts from fully visible.
        listView.appIcon.setAlpha(1.0f);
        listView.appIcon.animate().translationY(translationY).alpha(0.0F).setDuration(1000L).setListener(listView.counterEndListener).start();
    }

    class MoveEndListener extends AnimatorListenerAdapter {
        MoveEndListener() {
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            flyIconToButton(BoostAppListView.this);
        }
    }

    class SlideTimerTask extends TimerTask {

        @Override
        public final void run() {
            MainThreadPoster.post(new ShowIconRunnable());
        }

        class ShowIconRunnable implements Runnable {
            ShowIconRunnable() {
            }

            @Override
            public final void run() {
                // After the last icon, CounterEndListener has raised currentIndex to appCount, so
                // the next tick stops the timer instead of showing another icon.
                if (currentIndex >= appCount) {
                    cancelTimer();
                } else {
                    showNextIcon(BoostAppListView.this);
                }
            }

            private void cancelTimer() {
                BoostAppListView.this.timer.cancel();
            }
        }
    }

    /**
     * Starts each icon at zero scale and zero alpha, then grows and fades it in over 800 ms;
     * moveEndListener then starts the fly.
     */
    static void showNextIcon(BoostAppListView listView) {
        listView.appIcon.setScaleX(0);
        listView.appIcon.setScaleY(0);
        listView.appIcon.setAlpha(0.0f);
        // The guard keeps get() within the list if a tick arrives after the last icon.
        if (listView.currentIndex < listView.appCount) {
            listView.appIcon.setImageDrawable(listView.iconDrawables.get(listView.currentIndex));
        }

        listView.appIcon.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0F).setDuration(800L).setListener(listView.moveEndListener).start();
    }

    /**
     * Fades the dark light out over 600 ms while the gray light and black booster fade in and the
     * rocket grows to 1.2 times over 800 ms. ResultAnimationRunnable is posted after 800 ms, once
     * these animations have run their length.
     */
    static void startRocketAnimation(BoostAppListView listView) {
        listView.lightBlackView.animate().alpha(0.0F).setDuration(600L).start();
        listView.lightGrayView.animate().alpha(1.0F).setDuration(800L).start();
        listView.blackBoosterView.animate().alpha(1.0F).setDuration(800L).start();
        listView.rocketView.animate().scaleX(1.2F).scaleY(1.2F).setDuration(800L).start();
        listView.postDelayed(new ResultAnimationRunnable(listView), 800L);
    }
}
