/*
 * Shows the result of a network check. It records when the check ran, and on Wi-Fi also records
 * the time against the current SSID. The first entry of key_data, or the success key when the list
 * is empty, is looked up in DetectResultItem's parallel tables to fill the card's icon, title and
 * description. After the scroll view's first layout, a posted check slides dataContainer up into
 * view. Every finish sends the local broadcast action_from_result.
 */
package com.zennora.scan.module.detect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sellanex.app.R;
import com.zennora.scan.util.InterpolatorUtils;
import com.zennora.scan.util.NetworkUtils;
import com.zennora.scan.util.WifiUtils;

import app.settings.SettingsPrefs;
import app.ui.base.BaseActivity;
import ads.cache.AdManager;
import ads.cache.NativeAdWrapper;

import java.util.ArrayList;

import ss.OLOApplication;

public class DetectResultActivity extends BaseActivity implements View.OnLayoutChangeListener {

    DetectResultItem resultItem;

    ViewGroup dataContainer;

    ViewGroup cardContainer;

    ViewGroup adContainer;

    NativeAdWrapper nativeAd;

    /**
     * Together with timeoutReached, decides in showContentIfReady whether the content slides in.
     */
    boolean resultReady = false;

    boolean timeoutReached = false;

    public DetectResultActivity() {
        OLOApplication.Companion.getContext().getResources().getStringArray(R.array.detect_question);
        OLOApplication.Companion.getContext().getResources().getStringArray(R.array.detect_answer);
    }

    ViewGroup interstitialContainer;

    private String fromType;

    ViewGroup resultContainer;

    ScrollView scrollView;

    /**
     * Run by this runnable, the content is forced in and timeoutReached is set.
     */
    private final Runnable timeoutTask = new ShowContentRunnable();

    private void bindViews() {
        adContainer = (ViewGroup)findViewById(R.id.ad_container);
        cardContainer = (ViewGroup)findViewById(R.id.card_container);
        dataContainer = (ViewGroup)findViewById(R.id.data_container);
        resultItem = (DetectResultItem)findViewById(R.id.detect_result_item);
        interstitialContainer = (ViewGroup)findViewById(R.id.interstitial_ad_container);
        resultContainer = (ViewGroup)findViewById(R.id.detect_result);
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        initAd();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedTheme();
        super.setContentView(R.layout.activity_tool_detect_result);
        setupToolbar(getResultTitle());
        bindViews();
        SettingsPrefs.recordDetectTime();
        // Type 1 is the same Wi-Fi case that DetectAnimatorView uses for its icon choice.
        if (NetworkUtils.getNetworkType() == 1) {
            DetectTimeStore.recordTime(WifiUtils.getCurrentSsid());
        }
        ArrayList<Integer> results = getIntent().getIntegerArrayListExtra("key_data");
        fromType = getIntent().getStringExtra("from_type");
        if (fromType == null) {
            fromType = "";
        }

        scrollView.addOnLayoutChangeListener(this);
        boolean empty = results.isEmpty();
        DetectResultItem item = resultItem;
        int index = 0;
        // Only the first result drives the card; any later entries are not shown here.
        int resultKey = empty ? R.string.detect_success : results.get(0);
        // Look up the position of the result key in the item's tables
        while (true) {
            int[] keys = DetectResultItem.resultKeys;
            if (index >= keys.length) {
                break;
            }
            if (index >= keys.length) {
                index = -1;
                break;
            }
            if (keys[index] == resultKey) {
                break;
            }
            index++;
        }
        // The tables line up by index, so the search result picks a matching set; the
        // wifi_encrypted key at index 1 shows the unencrypted title, description and icon.
        item.iconView.setImageResource(DetectResultItem.iconResIds[index]);
        item.titleView.setText(DetectResultItem.titleResIds[index]);
        item.descView.setText(DetectResultItem.descResIds[index]);
    }

    public final String getResultTitle() {
        return getString(R.string.network_detect);
    }

    /**
     * Slides the content in unless the result is ready and the timeout has not yet fired;
     * resultReady false, or timeoutReached true, is enough.
     */
    static void showContentIfReady(DetectResultActivity activity) {
        if (!activity.resultReady || activity.timeoutReached) {
            activity.animateContentIn();
        }
    }

    @Override
    public void onDestroy() {
        resultItem.animate().cancel();
        dataContainer.animate().cancel();
        // findViewById returns null when the layout has no such id, hence the check before
        // removing the timeout task.
        if (interstitialContainer != null) {
            interstitialContainer.removeCallbacks(timeoutTask);
        }

        if (nativeAd != null) {
            nativeAd.destroyAd();
        }

        super.onDestroy();
    }

    class ContentAnimEndListener extends AnimatorListenerAdapter {
        @Override
        public final void onAnimationEnd(Animator animation) {
            adContainer.getChildCount();
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removes itself on the first call, so the check is posted only once even though layout
        // changes keep coming.
        scrollView.removeOnLayoutChangeListener(this);
        postToWindow(new ResultCheckRunnable());
    }

    public static void start(Activity activity, ArrayList<Integer> ids, String fromType) {
        Intent intent = new Intent(activity, DetectResultActivity.class);
        intent.putExtra("key_data", ids);
        intent.putExtra("from_type", fromType);
        // FLAG_ACTIVITY_FORWARD_RESULT passes the caller's result target on to this screen, and
        // overridePendingTransition(0, 0) switches off the opening animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    private void animateContentIn() {
        // Starts one full height below its place, then slides up to 0 over 100 ms after a 100 ms
        // delay, slowing as it lands.
        dataContainer.setTranslationY(dataContainer.getHeight());
        dataContainer.setVisibility(View.VISIBLE);
        dataContainer.animate()
                .translationY(0.0F)
                .setDuration(100L)
                .setStartDelay(100L)
                .setListener(new ContentAnimEndListener())
                .setInterpolator(InterpolatorUtils.decelerator).start();
    }

    private void initAd() {
        nativeAd = AdManager.nativeAd2;
        // The ad container is shown and bound only when the shared ad has already loaded and the
        // activity can still be used; otherwise it stays as the layout left it.
        if (nativeAd != null && nativeAd.isAdLoaded() && isActivityUsable(activeContext)) {
            findViewById(R.id.adContainer).setVisibility(View.VISIBLE);
            this.nativeAd.bindActivity(this);
        }

    }

    class ResultCheckRunnable implements Runnable {
        @Override
        public final void run() {
            showContentIfReady(DetectResultActivity.this);
        }
    }

    @Override
    public void finish() {
        // Sent on every call to finish, whichever path closes the screen.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent("action_from_result"));
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    class ShowContentRunnable implements Runnable {
        @Override
        public final void run() {
            // Setting the flag first makes any later showContentIfReady call also slide the
            // content in.
            timeoutReached = true;
            animateContentIn();
        }
    }
}
