/*
 * Keeps boost timing in the "Boost" preferences. The last boost time and last reminder time are
 * stored as wall-clock milliseconds. The two checks compare the time elapsed since then against
 * fixed intervals of one minute and six hours. A timestamp never written reads as 0, so both
 * checks pass until the first record call.
 */
package com.zennora.scan.module.boost;

import android.content.SharedPreferences;

import com.zennora.scan.util.PrefsUtils;

public final class BoostPrefs {
   public static int boosterCount = 4;
   private static long boostCooldownMillis = 1 * 60 * 1000;
   private static long reminderIntervalMillis = 6 * 60 * 60 * 1000;
   private static final SharedPreferences prefs = PrefsUtils.getPrefs("Boost");

   public static void recordBoostTime() {
      PrefsUtils.putValue(prefs, "LAST_BOOST_TIME", System.currentTimeMillis());
   }

   public static void saveBoosterNum(int i) {
      PrefsUtils.putValue(prefs, "BOOSTER_NUM", i);
   }

   public static boolean isBoostCooldownOver() {
      return System.currentTimeMillis() - PrefsUtils.getValue(prefs, "LAST_BOOST_TIME", 0L).longValue() >= boostCooldownMillis;
   }

   public static void recordReminderTime() {
      PrefsUtils.putValue(prefs, "BOOST_REMINDER_TIME", System.currentTimeMillis());
   }

   public static boolean isReminderDue() {
      return System.currentTimeMillis() - PrefsUtils.getValue(prefs, "BOOST_REMINDER_TIME", 0L).longValue() >= reminderIntervalMillis;
   }
}
