/*
 * Forwards screen on, screen off and user-present broadcasts to one ScreenStateListener, passing
 * false to onScreenOn for a real broadcast. isScreenInteractive reads the current state directly.
 */
package com.zennora.scan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import ss.OLOApplication;

public class ScreenStateReceiver extends BroadcastReceiver {

    public interface ScreenStateListener {

        void onUserPresent();

        void onScreenOn(boolean isOnlyScreen);
        void onScreenOff();
    }

    /**
     * Must be set before the receiver is registered, because onReceive calls it without a null
     * check.
     */
    ScreenStateListener listener;


    static boolean isScreenInteractive() {

        PowerManager pm = (PowerManager) OLOApplication.Companion.getContext().getSystemService(Context.POWER_SERVICE);

        // 判断是否是锁屏状态
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            listener.onScreenOn(false);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            listener.onScreenOff();
        } else if(Intent.ACTION_USER_PRESENT.equals(action)){
            listener.onUserPresent();
        }
    }


}
