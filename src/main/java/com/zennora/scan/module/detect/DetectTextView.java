/*
 * Shows the scan checklist as a column of rows that moves up one row per step, then hands the
 * flagged results to DetectActivity once every row is done. The constructor chooses the item list
 * once. It uses six items when NetworkUtils.getNetworkType() returns 1 and four otherwise.
 * ItemContainer then builds one ScanItemView per item, and each row's checkItem fills the shared
 * flaggedItems list. onSizeChanged posts the stepper after 500 ms. Each run settles the current
 * row, starts the next one, shifts the rows up and calls onScanComplete, which reposts the stepper
 * every 2000 ms until currentIndex reaches items.length.
 */
package com.zennora.scan.module.detect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sellanex.app.R;
import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.NetworkUtils;

import java.util.ArrayList;

public class DetectTextView extends FrameLayout {
    private static final int[] FULL_ITEMS = {R.string.wifi_encrypted, R.string.network_connection, R.string.dns_security, R.string.ssl_security, R.string.arp_security, R.string.signal_security};
    private static final int[] BASIC_ITEMS = {R.string.network_connection, R.string.dns_security, R.string.ssl_security, R.string.signal_security};
    /**
     * Row height of 36 dp. It sets each row's height, the view's three-row height and the distance
     * of each scroll step.
     */
    private static final int ITEM_HEIGHT = DisplayUtils.dpToPx(36.0F);

    private final ScanStepRunnable stepper = new ScanStepRunnable();
    private ItemContainer container;
    /**
     * Must be final before ItemContainer is built, because the container creates its rows from
     * this array.
     */
    private int[] items = BASIC_ITEMS;

    public DetectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (NetworkUtils.getNetworkType() == 1) {
            items = FULL_ITEMS;
        }
        // Created after items is chosen, since ItemContainer's constructor reads
        // DetectTextView.this.items.
        container = new ItemContainer(context, attrs);
        // Starts two rows down. The first step moves it up one row, so row 0 sits in the middle of
        // the three-row window, and each later step keeps the current row there.
        container.setTranslationY(ITEM_HEIGHT << 1);
        addView(container);
    }

    /**
     * Removing any pending stepper first keeps at most one queued. With four items, currentIndex
     * goes -1, 0, 1, 2, 3, 4. The fifth run settles row 3 and leaves 4 == items.length, so this
     * branch finishes the scan instead of reposting.
     */
    static void onScanComplete(DetectTextView view) {
        view.removeCallbacks(view.stepper);
        if (view.container.currentIndex == view.items.length) {
            // All items checked: hand the results to the activity and fade the scan views out
            DetectActivity activity = (DetectActivity) view.getContext();
            // The activity gets the same list object, not a copy.
            DetectActivity.detectResults = view.container.flaggedItems;
            boolean hasWindowFocus = activity.hasWindowFocus();
            // The exit listener is attached only when the window has focus. Otherwise the fade
            // runs with no listener.
            activity.detectText.animate().alpha(0.0F).setListener(hasWindowFocus ? activity.exitListener : null).start();
            DetectAnimatorView animatorView = activity.animatorView;
            animatorView.iconView.animate().cancel();
            animatorView.pulseDrawable.active = true;
            // Pivot at top centre, so the animator view shrinks toward its top edge.
            animatorView.setPivotY(0.0F);
            animatorView.setPivotX(animatorView.getWidth() >> 1);
            animatorView.animate().scaleX(0.0F).scaleY(0.0F).start();
            if (hasWindowFocus) {
                // Without focus, resultTask is not posted and waitingForFocus is set instead.
                activity.postDelayedToWindow(activity.resultTask, 200L);
            } else {
                activity.waitingForFocus = true;
            }
        } else {
            view.postDelayed(view.stepper, 2000L);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(stepper);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at three rows and the parent's measure mode is kept, so the
        // container scrolls through a three-row window.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(ITEM_HEIGHT * 3, MeasureSpec.getMode(heightMeasureSpec)));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Starts the step sequence half a second after layout gives the view a size.
        postDelayed(stepper, 500L);
    }

    private final class ScanStepRunnable implements Runnable {
        @Override
        public final void run() {
            // The rows stay hidden until the first step.
            if (container.getVisibility() == View.INVISIBLE) {
                container.setVisibility(View.VISIBLE);
            }
            ItemContainer container = DetectTextView.this.container;
            int index = container.currentIndex;
            // On the first run currentIndex is -1, so there is no row to settle yet.
            if (index >= 0 && index < container.getChildCount()) {
                ScanItemView view = (ScanItemView) container.getChildAt(container.currentIndex);
                // Marks the row settled, so a reachability result that arrives later no longer
                // changes problem or the list.
                view.cancelled = true;
                ScanIconDrawable drawable = view.icon;
                boolean problem = view.problem;
                drawable.spinning = false;
                drawable.warning = problem;
                drawable.stopAnimation();
                // With out true the row fades back to dim, and its start sets the result colour.
                view.animateIn(true, new ItemColorStartListener(view));
            }
            int nextIndex = container.currentIndex + 1;
            container.currentIndex = nextIndex;
            // On the final run nextIndex equals items.length, so no row starts and the container
            // stays where it is.
            if (nextIndex >= 0 && nextIndex < DetectTextView.this.items.length) {
                ScanItemView nextView = (ScanItemView) container.getChildAt(container.currentIndex);
                nextView.animateIn(false, new ItemAnimationEndListener(nextView));
                container.animate().translationYBy(-DetectTextView.ITEM_HEIGHT).setDuration(500L).start();
            }
            // Called on every run. It either reposts this runnable or completes the scan.
            DetectTextView.onScanComplete(DetectTextView.this);
        }
    }

    private class ItemContainer extends LinearLayout {
        final ArrayList<Integer> flaggedItems;
        /**
         * One LayoutParams instance is shared by every row: full width and one ITEM_HEIGHT tall.
         */
        private final LayoutParams itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, DetectTextView.ITEM_HEIGHT);
        /**
         * -1 means no row has started yet.
         */
        int currentIndex = -1;

        public ItemContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOrientation(LinearLayout.VERTICAL);
            flaggedItems = new ArrayList<>();
            for (int item : DetectTextView.this.items) {
                ScanItemView view = new ScanItemView(context, attrs);
                view.setText(item);
                addView(view, itemParams);
                // Runs in list order. network_connection probes only if the list is still empty,
                // so an earlier flagged row in FULL_ITEMS (wifi_encrypted) stops the probe.
                view.checkItem(item, flaggedItems);
            }
            // Hidden until ScanStepRunnable's first run.
            setVisibility(View.INVISIBLE);
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // As tall as all its rows (four or six × 36 dp), while the parent measures only three.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(DetectTextView.ITEM_HEIGHT * DetectTextView.this.items.length, MeasureSpec.getMode(heightMeasureSpec)));
        }
    }
}
