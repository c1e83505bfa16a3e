/*
 * Shows the network detection animation with a banner ad, and prepares the shared native ad and an
 * interstitial for the result screen. One second after creation it sends the detect job tagged
 * with from_type. The first window-focus change after waitingForFocus is set marks finishRequested
 * and posts resultTask. That task hands the interstitial a listener which finishes this screen and
 * opens DetectResultActivity with the static detectResults. onDestroy removes the posted tasks and
 * cancels the view animations, so nothing runs after the screen is gone.
 */
package com.zennora.scan.module.detect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.sellanex.app.R;
import com.zennora.scan.service.AsyncJobService;

import app.model.AdType;
import app.model2.AdUnitStore;
import app.listeners.ConnectionStateAdapter;
import app.ui.base.BaseActivity;
import ads.cache.AdManager;
import ads.cache.BannerAdWrapper;
import ads.cache.NativeAdWrapper;

import java.util.ArrayList;

public class DetectActivity extends BaseActivity {

    /**
     * Static, so the result list outlives any one instance; it is passed as key_data when the
     * result screen opens.
     */
    static ArrayList<Integer> detectResults;

    private BannerAdWrapper bannerAd;

    static  {
        // Runs once, when the class is first loaded, before any instance is created.
        RadarBackground.renderAsync();
    }

    public final ResultRunnable resultTask = new ResultRunnable();

    DetectAnimatorView animatorView;

    DetectTextView detectText;

    /**
     * One-shot: cleared on the first focus change after being set, so resultTask is posted only
     * once.
     */
    boolean waitingForFocus = false;

    final Animator.AnimatorListener exitListener = new ExitEndListener();

    private final Runnable syncTask = new SyncJobRunnable();

    private String fromType;

    boolean finishRequested = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedTheme();
        super.setContentView(R.layout.activity_tool_detect);
        NativeAdWrapper nativeAd = AdManager.nativeAd2;
        if (nativeAd != null) {
            // Throws away the old native ad and requests a new one; DetectResultActivity.initAd
            // later shows AdManager.nativeAd2 only if it has loaded.
            nativeAd.destroyAd();
            AdManager.nativeAd2.requestAd();
        }
        setupToolbar(getToolTitle());
        bindViews();
        initBanner();
        AdManager.interstitial4.requestAd();
        fromType = getIntent().getStringExtra("from_type");
        if (fromType == null) {
            // Defaults to an empty string, so fromType is never null when passed to the job or the
            // result screen.
            fromType = "";
        }
        postDelayedToWindow(syncTask, 1000L);
    }

    private void bindViews() {
        animatorView = (DetectAnimatorView)findViewById(R.id.detect_animator);
        detectText = (DetectTextView)findViewById(R.id.detect_text);
    }

    private void initBanner() {
        bannerAd = new BannerAdWrapper(activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 4), AdSize.SMART_BANNER);
        bannerAd.setContainer((LinearLayout)findViewById(R.id.banner));
        bannerAd.load();
    }

    public final String getToolTitle() {
        return getString(R.string.wifi_protector);
    }

    class SyncJobRunnable implements Runnable {
        @Override
        public final void run() {
            AsyncJobService.sendDetectResultAd(fromType);
        }
    }

    final class ResultRunnable implements Runnable {
        /**
         * Left null unless someone sets it; showInterstitial checks for null before calling it.
         */
        ConnectionStateAdapter callback;
        @Override
        public final void run() {
            showInterstitial(callback);
        }
    }

    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (bannerAd != null) {
            bannerAd.resume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops the delayed job and the result task from running if the screen is destroyed first,
        // for example within the first second.
        removeFromWindow(syncTask);
        removeFromWindow(resultTask);
        animatorView.animate().cancel();
        detectText.animate().cancel();
        super.onDestroy();
    }

    class ExitEndListener extends AnimatorListenerAdapter {
        @Override
        public final void onAnimationEnd(Animator animation) {
            finishIfRequested();
        }
    }

    private void finishIfRequested() {
        // Finishes only after the focus path has set finishRequested; earlier animation ends are
        // ignored.
        if (finishRequested) {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (waitingForFocus) {
            waitingForFocus = false;
            finishRequested = true;
            postToWindow(resultTask);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    private void showInterstitial(ConnectionStateAdapter callback) {
        AdManager.interstitial4.showIfLoaded(new ConnectionStateAdapter() {
            @Override
            public void onAdDone(boolean isLoading) {
                if (callback != null) {
                    callback.onAdDone(false);
                }
                // Finishes this screen before opening the result screen, so going back does not
                // return here.
                DetectActivity.this.finish();
                DetectResultActivity.start(DetectActivity.this, DetectActivity.detectResults, DetectActivity.this.fromType);
            }
        });
    }
}
