/*
 * The scanning screen shown before a boost. It loops a bouncing image animation, posts the scan
 * job at 500 ms, and later moves on to either the boost app list or the result screen with zero
 * counts. Once the boost cooldown is over it checks for connected apps at 3 s; during the
 * cooldown, or when none are found, it opens the result screen instead. A move that comes due
 * while the window lacks focus is parked in pendingBoost or pendingResult and carried out by
 * onWindowFocusChanged. onDestroy removes the posted runnables and cancels the start timer.
 */
package com.zennora.scan.module.boost;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.sellanex.app.R;
import com.zennora.scan.service.AsyncJobService;
import com.zennora.scan.util.DisplayUtils;

import app.model.AdType;
import app.model2.AdUnitStore;
import app.listeners.ConnectionStateAdapter;
import app.ui.base.BaseActivity;
import app.ui.connected.ConnectedAppsManager;
import ads.cache.AdManager;
import ads.cache.BannerAdWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class BoostScanAnimatorActivity extends BaseActivity {
   private ImageView alphaImage;
   private BannerAdWrapper adBanner;
   private ImageView backgroundImage;
   private ImageView lightImage;
   private ImageView phoneImage;
   private ObjectAnimator translateAnimator;
   private boolean pendingResult = false;
   public boolean pendingBoost = false;
   private int resultType;
   private final ValueAnimator.AnimatorUpdateListener translateListener = new TranslateUpdateListener();
   private final Runnable checkRunnable = new CheckRunnable();
   private final Runnable timeoutRunnable = new TimeoutRunnable();
   private final Runnable scanRunnable = new ScanJobRunnable();
   private final Timer startTimer = new Timer();

   class CheckRunnable implements Runnable {
      @Override
      public final void run() {
         // An empty connected-app list falls back to the result screen 2 s later. The list is
         // loaded by loadApps, which scanRunnable starts at 500 ms.
         if (ConnectedAppsManager.getInstance().connectedApps.isEmpty()) {
            postDelayedToWindow(BoostScanAnimatorActivity.this.timeoutRunnable, 2000L);
            return;
         }
         // Focus is read before the animation stops. Without focus, the boost list opens later
         // from onWindowFocusChanged.
         boolean hasWindowFocus = BoostScanAnimatorActivity.this.hasWindowFocus();
         if (BoostScanAnimatorActivity.this.translateAnimator != null) {
            BoostScanAnimatorActivity.this.translateAnimator.cancel();
            BoostScanAnimatorActivity.this.translateAnimator = null;
         }
         BoostScanAnimatorActivity.this.backgroundImage.clearAnimation();
         if (hasWindowFocus) {
            BoostScanAnimatorActivity.this.openBoost();
         } else {
            BoostScanAnimatorActivity.this.pendingBoost = true;
         }
      }
   }

   class ScanJobRunnable implements Runnable {
      @Override
      public final void run() {
         // Sends the result type to the job service, then starts loading the connected apps that
         // CheckRunnable inspects later.
         AsyncJobService.sendBoostResult(BoostScanAnimatorActivity.this.resultType);
         ConnectedAppsManager.getInstance().loadApps();
      }
   }

   class TimeoutRunnable implements Runnable {
      @Override
      public final void run() {
         if (BoostScanAnimatorActivity.this.translateAnimator != null) {
            BoostScanAnimatorActivity.this.translateAnimator.cancel();
            BoostScanAnimatorActivity.this.translateAnimator = null;
         }
         BoostScanAnimatorActivity.this.backgroundImage.clearAnimation();
         if (BoostScanAnimatorActivity.this.hasWindowFocus()) {
            BoostScanAnimatorActivity.this.openResult();
         } else {
            BoostScanAnimatorActivity.this.pendingResult = true;
         }
      }
   }

   class TranslateUpdateListener implements ValueAnimator.AnimatorUpdateListener {
      @Override
      public final void onAnimationUpdate(ValueAnimator valueAnimator) {
         // The light and alpha overlays follow the background's translation, 6 dp higher.
         float translationY = (Float) valueAnimator.getAnimatedValue() - DisplayUtils.dpToPx(6.0f);
         BoostScanAnimatorActivity.this.lightImage.setTranslationY(translationY);
         BoostScanAnimatorActivity.this.alphaImage.setTranslationY(translationY);
      }
   }

   private void showBanner() {
      // Loads ad unit 5 as a smart banner into the banner container.
      this.adBanner = new BannerAdWrapper(this.activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 5), AdSize.SMART_BANNER);
      this.adBanner.setContainer((LinearLayout) findViewById(R.id.banner));
      this.adBanner.load();
   }

   private void startTranslateAnimation() {
      // Does nothing when an animator already exists, so the timer task and focus changes can both
      // call this. The phone's height is read here, so the layout must be done.
      if (this.translateAnimator == null) {
         float[] fArr = new float[3];
         fArr[0] = 0.0f;
         // For example, a 300 px phone image with 50 dp = 150 px (at 3x density) gives a peak of
         // -450 px.
         fArr[1] = (-this.phoneImage.getHeight()) - DisplayUtils.dpToPx(50.0f);
         fArr[2] = 0.0f;
         this.translateAnimator = ObjectAnimator.ofFloat(this.backgroundImage, "translationY", fArr);
         this.translateAnimator.setInterpolator(new AccelerateInterpolator());
         this.translateAnimator.addUpdateListener(this.translateListener);
         this.translateAnimator.setDuration(1800L);
         this.translateAnimator.setStartDelay(100L);
         // The image bounces up and back until cancelled.
         this.translateAnimator.setRepeatCount(ValueAnimator.INFINITE);
         this.translateAnimator.setRepeatMode(ValueAnimator.REVERSE);
         this.translateAnimator.start();
      }
   }

   private void openBoost() {
      // Finishing here leaves the boost list in place of this scan screen.
      BoostActivity.launch(this, this.resultType);
      finish();
   }

   private void openResult() {
      // Zero closed apps and zero used give the boost_completed text and no body line. This screen
      // finishes only once the launch callback runs.
      BoostResultActivity.launch(this, 0, 0, this.resultType, new ConnectionStateAdapter() {
         @Override
         public void onAdDone(boolean z) {
            BoostScanAnimatorActivity.this.finish();
         }
      });
   }

   public final String getBoostTitle() {
      return getString(R.string.network_booster);
   }

   @Override
   public final void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      applySavedTheme();
      super.setContentView(R.layout.activity_tool_analyse);
      // Destroys the shared native ad and asks it to request again, before the result screen reads
      // it in showAd.
      if (AdManager.nativeAd3 != null) {
         AdManager.nativeAd3.destroyAd();
         AdManager.nativeAd3.requestAd();
      }
      setupToolbar(getBoostTitle());
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      this.resultType = getIntent().getIntExtra("key_boost_result_type", 1);
      this.alphaImage = (ImageView) findViewById(R.id.analyse_imageView_alpha);
      this.backgroundImage = (ImageView) findViewById(R.id.analyse_imageView_background);
      this.lightImage = (ImageView) findViewById(R.id.analyse_imageView_light);
      this.phoneImage = (ImageView) findViewById(R.id.analyse_imageView_phone);
      // The scan job and the start timer both fire at 500 ms. The timer starts the animation if a
      // focus change has not done so already.
      postDelayedToWindow(this.scanRunnable, 500L);
      this.startTimer.schedule(new ScheduleTask(), 500L);
      // During the cooldown, the boost list is skipped and the result screen opens at 4 s.
      if (BoostPrefs.isBoostCooldownOver()) {
         postDelayedToWindow(this.checkRunnable, 3000L);
      } else {
         postDelayedToWindow(this.timeoutRunnable, 4000L);
      }
      showBanner();
   }

   @Override
   public void onDestroy() {
      if (this.translateAnimator != null) {
         this.translateAnimator.cancel();
         this.translateAnimator = null;
      }
      this.backgroundImage.clearAnimation();
      // A timer task not yet run would start the animator again after destroy.
      this.startTimer.cancel();
      removeFromWindow(this.checkRunnable);
      removeFromWindow(this.timeoutRunnable);
      removeFromWindow(this.scanRunnable);
      super.onDestroy();
   }

   @Override
   public void onPause() {
      if (this.adBanner != null) {
         this.adBanner.pause();
      }
      super.onPause();
   }

   @Override
   public void onResume() {
      if (this.adBanner != null) {
         this.adBanner.resume();
      }
      super.onResume();
   }

   @Override
   public void onStop() {
      // Clearing the field lets startTranslateAnimation build a new animator when focus returns.
      if (this.translateAnimator != null) {
         this.translateAnimator.cancel();
         this.translateAnimator = null;
      }
      super.onStop();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Runs on both gaining and losing focus. Each pending flag is cleared before its launch, so
      // a further focus change does not repeat it.
      startTranslateAnimation();
      if (this.pendingResult) {
         this.pendingResult = false;
         openResult();
      }
      if (this.pendingBoost) {
         this.pendingBoost = false;
         openBoost();
      }
   }

   class ScheduleTask extends TimerTask {
      @Override
      public final void run() {
         // Timer tasks run on the timer's own thread, so the animation start is handed to the UI
         // thread.
         BoostScanAnimatorActivity.this.runOnUiThread(new ShowStartRunnable());
      }

      class ShowStartRunnable implements Runnable {
         @Override
         public final void run() {
            if (BoostScanAnimatorActivity.this.translateAnimator == null) {
               BoostScanAnimatorActivity.this.startTranslateAnimation();
            }
         }
      }
   }
}
