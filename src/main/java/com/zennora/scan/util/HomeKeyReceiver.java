/*
 * Turns ACTION_CLOSE_SYSTEM_DIALOGS broadcasts into listener calls by their "reason" extra:
 * "homekey" calls onHomeKey and "recentapps" calls onRecentApps. Any other or empty reason, or a
 * null listener, does nothing.
 */
package com.zennora.scan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class HomeKeyReceiver extends BroadcastReceiver {

    public HomeKeyListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");

        if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) && !TextUtils.isEmpty(reason) && listener != null) {
            if (reason.equals("homekey")) {
                listener.onHomeKey();
            } else if(reason.equals("recentapps")){
                listener.onRecentApps();
            }
        }
    }

    public interface HomeKeyListener {
        void onHomeKey();
        void onRecentApps();
    }
}
