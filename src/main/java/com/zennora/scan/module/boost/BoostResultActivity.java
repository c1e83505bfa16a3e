/*
 * The result screen shown after a boost. launch waits on the interstitial before starting the
 * activity, and onCreate sizes the layout and shows the native ad if one has loaded. The first
 * layout pass of the ad scroll view posts the step that fills in the result text and slides the
 * data panel up. That text comes from the key_data and key_used extras, and filling it also writes
 * the boost time and booster count to BoostPrefs. Every finish broadcasts action_from_result
 * locally.
 */
package com.zennora.scan.module.boost;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sellanex.app.R;
import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.InterpolatorUtils;
import com.zennora.scan.util.SystemUtils;

import ss.OLOApplication;

import ads.cache.AdManager;
import ads.cache.NativeAdWrapper;
import app.listeners.ConnectionStateAdapter;
import app.ui.base.BaseActivity;

public class BoostResultActivity extends BaseActivity implements View.OnLayoutChangeListener {
   NativeAdWrapper nativeAd;
   private BoostWarningView boostWarningView;
   LinearLayout adContainer;
   ViewGroup cardContainer;
   LinearLayout dataContainer;
   ViewGroup interstitialAdContainer;
   ImageView resultIcon;
   View resultLayoutHead;
   TextView resultText;
   private int resultType;
   TextView resultBody;
   ScrollView adLayout;

   public BoostResultActivity() {
      // The boost question and answer arrays are loaded but not kept.
      OLOApplication.Companion.getContext().getResources().getStringArray(R.array.boost_question);
      OLOApplication.Companion.getContext().getResources().getStringArray(R.array.boost_answer);
   }

   /**
    * Posted once, from onLayoutChange, so dataContainer already has a measured height when
    * animateDataIn reads it.
    */
   class ShowResultRunnable implements Runnable {
      @Override
      public final void run() {
         BoostResultActivity.populateResult(BoostResultActivity.this);
         BoostResultActivity.animateDataIn(BoostResultActivity.this);
      }
   }

   /**
    * Called from onCreate after setContentView, since every lookup here needs the inflated layout.
    * showAd runs last.
    */
   private void bindViews() {
      this.adContainer = (LinearLayout) findViewById(R.id.ad_container);
      this.cardContainer = (ViewGroup) findViewById(R.id.card_container);
      this.dataContainer = (LinearLayout) findViewById(R.id.data_container);
      this.interstitialAdContainer = (ViewGroup) findViewById(R.id.interstitial_ad_container);
      this.resultIcon = (ImageView) findViewById(R.id.result_icon);
      this.resultLayoutHead = findViewById(R.id.result_layout_head);
      this.resultText = (TextView) findViewById(R.id.result_text);
      this.resultBody = (TextView) findViewById(R.id.result_body);
      this.adLayout = (ScrollView) findViewById(R.id.ad_layout);
      showAd();
   }

   /**
    * Opens this screen only once the interstitial reports ready, or at once when no interstitial
    * is set up. The caller's callback is told loading ended before the activity starts.
    */
   public static void launch(Activity activity, int closedCount, int usedTotal, int resultType, ConnectionStateAdapter callback) {
      ConnectionStateAdapter openResult = new ConnectionStateAdapter() {
         @Override
         public void onAdDone(boolean z) {
            callback.onAdDone(false);
            Intent intent = new Intent(activity, BoostResultActivity.class);
            intent.putExtra("key_data", closedCount);
            intent.putExtra("key_used", usedTotal);
            intent.putExtra("key_boost_result_type", resultType);
            // If the calling activity was started for a result, that result request passes on to
            // this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            activity.startActivity(intent);
            // Passing zero for both animations turns off the transition.
            activity.overridePendingTransition(0, 0);
         }
      };
      if (AdManager.interstitial5 != null) {
         AdManager.interstitial5.showWhenLoaded(openResult);
      } else {
         openResult.onAdDone(false);
      }
   }

   /**
    * key_data picks the headline: 0 gives boost_completed, 1 gives check_now, any larger count
    * gives closed_app, and a negative value gives use_network_apps. Only the positive branch
    * records the boost time, which restarts the cooldown checked by
    * BoostPrefs.isBoostCooldownOver.
    */
   public static void populateResult(BoostResultActivity boostResultActivity) {
      Intent intent = boostResultActivity.getIntent();
      int intExtra = intent.getIntExtra("key_data", 0);
      int i;
      String str;
      if (intExtra == 0) {
         i = R.string.boost_completed;
         str = boostResultActivity.getString(i);
      } else if (intExtra >= 0) {
         // For example, key_data 3 formats closed_app with "3" and stamps LAST_BOOST_TIME.
         String string = boostResultActivity.getString(intExtra == 1 ? R.string.check_now : R.string.closed_app, String.valueOf(intExtra));
         BoostPrefs.recordBoostTime();
         str = string;
      } else {
         i = R.string.use_network_apps;
         str = boostResultActivity.getString(i);
      }
      boostResultActivity.resultText.setText(str);
      int usedTotal = intent.getIntExtra("key_used", 0);
      // Zero, negative or missing key_used hides the body line, and nothing is saved.
      if (usedTotal <= 0) {
         boostResultActivity.resultBody.setVisibility(View.GONE);
         return;
      }
      boostResultActivity.resultBody.setVisibility(View.VISIBLE);
      // For example, key_used 40 shows network_boosted with "40" and stores 40 as BOOSTER_NUM.
      boostResultActivity.resultBody.setText(boostResultActivity.getString(R.string.network_boosted, new Object[]{String.valueOf(usedTotal)}));
      BoostPrefs.saveBoosterNum(usedTotal);
   }

   static void animateDataIn(BoostResultActivity boostResultActivity) {
      boolean z = boostResultActivity.adContainer.getChildCount() > 0;
      LinearLayout dataContainer = boostResultActivity.dataContainer;
      // The panel starts one full height below its place and slides to 0 over 100 ms after a 100
      // ms delay. Because it reads getHeight, this needs a finished layout pass.
      dataContainer.setTranslationY(dataContainer.getHeight());
      boostResultActivity.dataContainer.setVisibility(View.VISIBLE);
      boostResultActivity.dataContainer.animate().translationY(0.0F).setDuration(100L).setStartDelay(100L).setListener(new AnimatorListenerAdapter() {
         @Override
         public final void onAnimationEnd(Animator animator) {
         }
      }).setInterpolator(InterpolatorUtils.decelerator).start();
   }

   private void showAd() {
      this.nativeAd = AdManager.nativeAd3;
      // Uses the shared nativeAd3 only if it has already loaded and this activity can still host
      // it. Otherwise the ad area keeps its layout default.
      if (this.nativeAd != null && this.nativeAd.isAdLoaded() && isActivityUsable(this.activeContext)) {
         findViewById(R.id.adContainer).setVisibility(View.VISIBLE);
         this.nativeAd.bindActivity(this);
      }
   }

   @Override
   public void finish() {
      // Sent on every call to finish, before the activity closes.
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("action_from_result"));
      super.finish();
   }

   public final String getBoostTitle() {
      return getString(R.string.network_booster);
   }

   @Override
   public final void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      applySavedTheme();
      super.setContentView(R.layout.activity_tool_boost_result);
      setupToolbar(getBoostTitle());
      // Defaults to 1 when the extra is missing. Type 4 switches the head to the no-permission
      // icon, a smaller text size and wider side padding.
      this.resultType = getIntent().getIntExtra("key_boost_result_type", 1);
      bindViews();
      this.adLayout.addOnLayoutChangeListener(this);
      if (this.resultType == 4) {
         this.resultIcon.setBackgroundResource(R.drawable.icon_boost_no_permission);
         this.resultText.setTextSize(18.0f);
         // Side padding is a seventh of the screen width, with 30 dp as the minimum. On a 1080 px
         // wide screen that is 154 px, unless 30 dp comes to more.
         int max = Math.max(SystemUtils.getScreenWidth() / 7, DisplayUtils.dpToPx(30.0f));
         ((ViewGroup) this.resultIcon.getParent()).setPadding(max, 0, max, 0);
      }
      this.boostWarningView = BoostWarningView.getInstance(this);
      // getInstance returns null, so this branch is the one taken. The head takes the spare height
      // through its weight, and the data panel loses its padding and background.
      if (this.boostWarningView == null) {
         LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.resultLayoutHead.getLayoutParams();
         layoutParams.height = 0;
         layoutParams.weight = 1.0f;
         this.resultLayoutHead.setLayoutParams(layoutParams);
         this.dataContainer.setPadding(0, 0, 0, 0);
         // Pins the results to the bottom edge.
         this.dataContainer.setGravity(Gravity.BOTTOM);
         this.dataContainer.setBackground(null);
         return;
      }
      // With a warning view, the head is fixed at 160 dp and the data panel fills the parent.
      LinearLayout.LayoutParams headParams = (LinearLayout.LayoutParams) this.resultLayoutHead.getLayoutParams();
      headParams.height = DisplayUtils.dpToPx(160.0f);
      this.resultLayoutHead.setLayoutParams(headParams);
      LinearLayout.LayoutParams dataParams = (LinearLayout.LayoutParams) this.dataContainer.getLayoutParams();
      dataParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
      this.dataContainer.setLayoutParams(dataParams);
   }

   @Override
   public void onDestroy() {
      // Stops any running slide animations before teardown. The shared native ad bound in showAd
      // is destroyed here.
      this.resultLayoutHead.animate().cancel();
      this.dataContainer.animate().cancel();
      if (this.nativeAd != null) {
         this.nativeAd.destroyAd();
      }
      super.onDestroy();
   }

   @Override
   public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      // Removing the listener first keeps later layout passes from filling and animating the
      // result again.
      this.adLayout.removeOnLayoutChangeListener(this);
      postToWindow(new ShowResultRunnable());
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onStop() {
      super.onStop();
   }
}
