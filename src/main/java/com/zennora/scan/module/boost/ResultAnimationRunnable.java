/*
 * Plays the exit animation on a BoostAppListView. The gray view shrinks away, the booster and
 * rocket views swell and then fade to 0.3, and the boost button flies up and vanishes. The list's
 * fadeEndListener is told when the button's animation ends.
 */
package com.zennora.scan.module.boost;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

class ResultAnimationRunnable implements Runnable {
   final BoostAppListView owner;

   ResultAnimationRunnable(BoostAppListView boostAppListView) {
      this.owner = boostAppListView;
   }

   @Override
   public final void run() {
      this.owner.lightGrayView.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500L).start();
      this.owner.blackBoosterView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(500L).start();
      this.owner.rocketView.animate().alpha(0.7f).scaleX(1.1f).scaleY(1.1f).setDuration(500L).start();
      this.owner.blackBoosterView.animate().alpha(0.3f).setDuration(200L).start();
      // The rocket's later 200 ms fade to 0.3 takes over its earlier alpha target of 0.7.
      this.owner.rocketView.animate().alpha(0.3f).setDuration(200L).start();
      // The screen height sets how far the button flies.
      Display defaultDisplay = ((WindowManager) this.owner.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      DisplayMetrics displayMetrics = new DisplayMetrics();
      // heightPixels / 3 uses integer division. A 1920 px tall display moves the button up 640 px,
      // and a 1000 px one moves it 333 px.
      defaultDisplay.getMetrics(displayMetrics);
      // Fly the boost button up by a third of the screen while it fades and shrinks.
      this.owner.boostButton.animate().translationY(-(displayMetrics.heightPixels / 3)).alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setDuration(350L)
            .setStartDelay(100L).setListener(this.owner.fadeEndListener).start();
   }
}
