/*
 * A kill callback tied to a BoostAppListView. When killing finishes, it waits before acting. Then,
 * if the list's animation has not completed, it marks the list cancelled and sends message 100
 * after 300 ms. The list's timer is cancelled either way.
 */
package com.zennora.scan.module.boost;

import java.util.Timer;

class BoostProgressCallback extends com.zennora.scan.module.boost.kill.AppKillManager.KillCallback.BaseKillCallback {
   final BoostAppListView owner;

   BoostProgressCallback(BoostAppListView boostAppListView) {
      this.owner = boostAppListView;
   }

   class DelayedStartRunnable implements Runnable {
      @Override
      public final void run() {
         if (!BoostProgressCallback.this.owner.animationDone) {
            BoostProgressCallback.this.owner.cancelled = true;
            BoostProgressCallback.this.owner.handler.sendEmptyMessageDelayed(100, 300L);
         }
         Timer timer = BoostProgressCallback.this.owner.timer;
         if (timer != null) {
            timer.cancel();
         }
      }
   }

   @Override
   public final void onFinished() {
      // The wait is 3 s for each app still left, plus two more. For example, appCount 5 and
      // currentIndex 2 give 3000 × (3 + 2) = 15000 ms.
      this.owner.postDelayed(new DelayedStartRunnable(), 3000 * ((this.owner.appCount - this.owner.currentIndex) + 2));
   }
}
