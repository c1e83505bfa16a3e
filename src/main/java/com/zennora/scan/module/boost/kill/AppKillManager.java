/*
 * A single shared instance steps through a queue of apps and opens each one's system app-details
 * page with request code 133, so the app can be force-stopped there. Each opening posts a
 * 10-second timeout on the main looper. Whichever comes first, an outside call to onKillDone or
 * the timeout, removes the timeout, closes the page and moves to the next app while running is
 * set. When the queue runs dry, running is cleared and each registered callback's onFinished is
 * called. killApps calls reset first, so a new call drops the previous queue and callbacks.
 */
package com.zennora.scan.module.boost.kill;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.model3.AppBoosterInfo;
import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class AppKillManager {

    private static final String[] forceStopKeys;

    public final LinkedList<AppBoosterInfo> pendingApps;

    public ArrayList<KillCallback> callbacks;

    public int retryCount;

    public AppBoosterInfo currentApp;

    public Activity activity;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean running;

    /**
     * The JVM creates the instance the first time getInstance touches this holder, and class
     * initialization makes that one-time creation thread-safe.
     */
    private static final class InstanceHolder {

        private static final AppKillManager instance = new AppKillManager();

        private InstanceHolder() {
        }
    }

    private AppKillManager() {
        new ArrayList<>(forceStopKeys.length);
        pendingApps = new LinkedList<>();
        callbacks = new ArrayList<>();
        timeoutTask = new KillTimeoutTask();
        SettingsPrefs.getForceStopText();
        SettingsPrefs.getConfirmText();
    }

    public static AppKillManager getInstance() {
        return InstanceHolder.instance;
    }

    public final Runnable timeoutTask;

    class KillTimeoutTask implements Runnable {
        @Override
        public final void run() {
            String message = "******杀进程超时******" + getCurrentPackageName();
            onKillDone(false);
        }
    }

    public interface KillCallback {

        void onFinished();

        abstract class BaseKillCallback implements KillCallback {
        }
    }

    static  {
        forceStopKeys = new String[]{"force_stop", "common_force_stop", "finish_application"};
    }

    /**
     * How long an app's page in Settings stays open before its kill counts as failed.
     */
    private static final long KILL_TIMEOUT_MILLIS = 10 * 1000L;

    /**
     * Queues the apps and opens the first one's page in Settings, where it can be force-stopped.
     * The callback hears when the queue is done.
     */
    public final void killApps(Activity activity, List<AppBoosterInfo> apps, KillCallback callback) {
        // Clears the previous run's pending timeout, queue, activity and callbacks, so only this
        // call's callback is notified.
        reset();
        this.activity = activity;
        pendingApps.addAll(apps);
        callbacks.add(callback);
        running = true;
        killNext();
    }

    private void killNext() {
        // poll() returns null on an empty queue, which is how the end of the run is detected,
        // including when apps is empty from the start.
        currentApp = pendingApps.poll();
        if (currentApp == null) {
            running = false;
            // Iterates over a copy, so a callback that changes the list during onFinished does not
            // break the loop.
            for (KillCallback callback : new ArrayList<>(callbacks)) {
                callback.onFinished();
            }
            return;
        }
        activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", currentApp.packageName, null)), 133);
        // If nothing reports within 10 s, KillTimeoutTask treats this app as failed and moves on.
        mainHandler.postDelayed(timeoutTask, KILL_TIMEOUT_MILLIS);
    }

    public final String getCurrentPackageName() {
        AppBoosterInfo boosterInfo = currentApp;
        return boosterInfo != null ? boosterInfo.packageName : null;
    }

    public final void finishActivity() {
        Activity activity = this.activity;
        if (activity != null) {
            // Closes the details page that killNext opened under the same request code 133.
            activity.finishActivity(133);
        }

    }

    public final void reset() {
        mainHandler.removeCallbacks(timeoutTask);
        pendingApps.clear();
        activity = null;
        currentApp = null;
        callbacks.clear();
    }

    public final void onKillDone(boolean success) {
        // Removing the timeout first stops it from firing later against the next app.
        mainHandler.removeCallbacks(timeoutTask);
        finishActivity();
        String message = "******杀死一个进程******" + getCurrentPackageName() + "是否成功：" + success;
        if (!callbacks.isEmpty()) {
            for (int i = 0; i < callbacks.size(); ++i) {
                callbacks.get(i);
                getCurrentPackageName();
            }

        }
        // Moves to the next app only while a run is active, so a late call after the queue has
        // finished does nothing more.
        if (running) {
            killNext();
        }
    }
}
