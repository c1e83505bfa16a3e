/*
 * Starts a popup activity from the application context only when the app is in the background with
 * the screen on, the popups map is empty, and PopupPrefs reports that ten seconds have passed
 * since the last popup started. Each refused case returns without launching. Extras from args are
 * copied into the intent. An exception from startActivity is printed and swallowed, so callers
 * never see a failure.
 */
package app.popup;

import android.content.Intent;
import android.os.Bundle;

import com.zennora.scan.util.ForegroundTracker;

import java.util.HashMap;
import java.util.Map;

import ss.OLOApplication;

public final class PopupLauncher {
    final Map<String, ExternalPopupActivity> popups = new HashMap();

    /**
     * The nested holder class creates the instance only when show first reads it, and class
     * initialization makes that creation thread-safe.
     */
    private static final class Holder {
        private static final PopupLauncher INSTANCE = new PopupLauncher();
    }

    public static void show(Class<?> popupActivity, Bundle args) {
        if (ForegroundTracker.isAppInForeground() || ForegroundTracker.isScreenOff()) {
            new StringBuilder("主程序正在前台显示或屏幕已熄灭,本次").append(popupActivity.getSimpleName()).append("不再弹窗").toString();
            return;
        }
        PopupLauncher instance = Holder.INSTANCE;
        if (instance.popups.isEmpty()) {
            if (PopupPrefs.canShowExternal()) {
                // Without an application context no intent can be built, so the popup is skipped.
                if (OLOApplication.Companion.getContext() == null) {
                    return;
                }
                Intent intent = new Intent(OLOApplication.Companion.getContext(), popupActivity);
                if (args != null) {
                    intent.putExtras(args);
                }
                new StringBuilder("即将跳转: ").append(popupActivity.getSimpleName());
                // Required because the activity is started from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    OLOApplication.Companion.getContext().startActivity(intent);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            new StringBuilder("外部弹框在10秒内, 本次").append(popupActivity.getSimpleName()).append("不再弹窗").toString();
            return;
        }
        new StringBuilder("已经存在正在显示的弹窗,本次").append(popupActivity.getSimpleName()).append("不再弹窗").toString();
    }

    private PopupLauncher() {
    }
}
