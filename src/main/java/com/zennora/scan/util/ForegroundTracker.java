/*
 * Tracks which connectivity-aware activities are started and whether the screen is on, and from
 * these toggles the WifiStateChangeMonitor component and schedules boost reminder popups. When the
 * singleton is built, it registers a ScreenStateReceiver. That receiver's ScreenEventListener
 * updates screenOn and lets each kind of event through at most once per second, on to
 * handleScreenOn, handleScreenOff or handleUserPresent. Activity start and stop callbacks keep
 * startedActivityNames in step and attach or detach each activity from the shared
 * ConnectivityNotifier. When at most one activity stays started, the screen turns off, or the user
 * unlocks, scheduleReminder either posts ToggleReminderTask to the BackgroundThread or disables
 * the component.
 */
package com.zennora.scan.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import app.core.common.base.ConnectivityActivity;
import app.ui.connected.ConnectedAppsManager;
import app.popup.PopupLauncher;
import app.settings.SettingsPrefs;
import com.zennora.scan.module.boost.BoostPrefs;
import com.zennora.scan.module.reminder.BoostReminderActivity;
import com.zennora.scan.module.reminder.WifiReminderActivity;
import com.zennora.scan.module.reminder.WifiStateChangeMonitor;
import com.zennora.scan.permission.usagestats.UsageStatsPermissionGuide;
import ss.OLOApplication;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground activity tracker
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static final class InstanceHolder {

        private static final ForegroundTracker instance = new ForegroundTracker();
    }

    public static ForegroundTracker getInstance() {

        return InstanceHolder.instance;
    }

    /**
     * Holds class names, not instances, of started ConnectivityActivity subclasses. Two started
     * instances of one class count once, and stopping either one removes the name.
     */
    private final Set<String> startedActivityNames = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Holds every created activity until its onActivityDestroyed callback.
     */
    private final Set<Activity> activities = Collections.newSetFromMap(new ConcurrentHashMap<Activity, Boolean>());

    /**
     * Written on every screen event before the cooldown check, so it follows the latest event even
     * when the handler call is skipped.
     */
    private boolean screenOn = false;

    boolean screenOff;

    private boolean receiverRegistered = false;

    private final ConnectivityNotifier connectivityNotifier = new ConnectivityNotifier();

    /**
     * Built at field init, so OLOApplication.Companion.getContext() must already return a context when
     * the tracker is first created.
     */
    private final ComponentName wifiReminderComponent = new ComponentName(OLOApplication.Companion.getContext(), WifiStateChangeMonitor.class);

    /**
     * Each task is a single fixed instance, so cancel and removeCallbacks can find a pending copy
     * by identity and drop it.
     */
    private final Runnable toggleReminderRunnable = new ToggleReminderTask();

    private final Runnable boostCheckRunnable = new ShowReminderTask();

    private final Runnable noPermissionReminderRunnable = new NoPermissionReminderTask();

    /**
     * Runs on the BackgroundThread. With no tracked activity started and the screen on, it enables
     * the monitor component if it is disabled. Otherwise it asks WifiReminderActivity to close and
     * disables the component.
     */
    class ToggleReminderTask implements Runnable {

        @Override
        public final void run() {

            if (startedActivityNames.isEmpty() && screenOn) {

                if (SystemUtils.isComponentEnabled(wifiReminderComponent)) {
                    return;
                }

                OLOApplication.Companion.getContext().getPackageManager().setComponentEnabledSetting(wifiReminderComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                // When WifiReminderActivity is the only started activity, both the screen and the
                // component are left as they are, so the reminder does not close itself.
                if (startedActivityNames.size() == 1 && startedActivityNames.contains(WifiReminderActivity.class.getName())) {
                    return;
                }

                WifiReminderActivity.sendCloseAction();

                if (!SystemUtils.disableComponent(wifiReminderComponent)) {
                    return;
                }
            }
        }
    }

    /**
     * Shows the boost reminder with the flag true once the connected app count reaches
     * BoostPrefs.boosterCount; below that count it does nothing.
     */
    class ShowReminderTask implements Runnable {

        @Override
        public final void run() {

            int count = ConnectedAppsManager.getInstance().connectedApps.size();

            if (count >= BoostPrefs.boosterCount) {
                PopupLauncher.show(BoostReminderActivity.class, BoostReminderActivity.withPermission(true));
            }
        }
    }

    /**
     * Shows the same popup with no count check, passing the flag false.
     */
    class NoPermissionReminderTask implements Runnable {

        @Override
        public final void run() {
            PopupLauncher.show(BoostReminderActivity.class, BoostReminderActivity.withPermission(false));
        }
    }

    class ScreenEventListener implements ScreenStateReceiver.ScreenStateListener {

        private final long COOL_DOWN_PERIOD = 1000L;

        private static final int IDX_ON = 1;
        private static final int IDX_OFF = 0;
        private static final int IDX_USER_PRESENT = 2;

        /**
         * Holds the last accepted time for each event kind, at IDX_OFF 0, IDX_ON 1 and
         * IDX_USER_PRESENT 2. All start at 0, so the first event of each kind always passes.
         */
        private final long[] lastEventTimes = new long[3];

        /**
         * Accepts an event and stores its time only if at least COOL_DOWN_PERIOD has passed since
         * the last accepted event of that kind. For example, ON at 10000 and then at 10600 rejects
         * the second; the rejected time is not stored, so a third at 11000 passes.
         */
        private boolean isCooldownOver(final int index) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastEventTimes[index] < COOL_DOWN_PERIOD) {
                return false;
            }
            lastEventTimes[index] = currentTime;
            return true;
        }

        @Override
        public final void onUserPresent() {
            if (isCooldownOver(IDX_USER_PRESENT)) {
                handleUserPresent();
            }
        }

        @Override
        public final void onScreenOn(boolean isOnlyScreen) {

            screenOn = true;
            screenOff = false;

            if (isCooldownOver(IDX_ON)) {
                handleScreenOn(isOnlyScreen);
            }
        }

        @Override
        public final void onScreenOff() {

            screenOn = false;
            screenOff = true;

            if (isCooldownOver(IDX_OFF)) {
                handleScreenOff();
            }
        }
    }

    /**
     * Registers the receiver on the application context, then replays the current screen state
     * through the listener so screenOn is correct before any broadcast arrives. This start-up
     * onScreenOn call passes true, while real SCREEN_ON broadcasts pass false.
     */
    private ForegroundTracker() {

        ScreenStateReceiver receiver = new ScreenStateReceiver();

        receiver.listener = new ScreenEventListener();

        IntentFilter filter = new IntentFilter();

        // 监听亮屏 bright screen
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // monitor screen off
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // 监听用户确认解锁 USER_PRESENT
        filter.addAction(Intent.ACTION_USER_PRESENT);

        OLOApplication.Companion.getContext().registerReceiver(receiver, filter);

        boolean isScreenOn = ScreenStateReceiver.isScreenInteractive();

        if (isScreenOn) {

            if (receiver.listener != null) {
                receiver.listener.onScreenOn(true);
            }
        } else {

            if (receiver.listener != null) {
                receiver.listener.onScreenOff();
            }
        }
    }

    /**
     * Adds or removes the class name, then reschedules the toggle at once, but only when zero or
     * one names remain; with two or more started, the toggle is left alone.
     */
    private void updateActivityState(final Activity activity, boolean started) {

        String activityName = activity.getClass().getName();

        if (started) {
            startedActivityNames.add(activityName);
        } else {
            startedActivityNames.remove(activityName);
        }

        if (startedActivityNames.size() > 1) { // Still other activities are started, continue
            return;
        }

        // At most one activity is started
        scheduleReminder(0);
    }

    /**
     * Reads screenOn, which the constructor has already set from the real screen state.
     */
    public static boolean isScreenOff() {

        return !getInstance().screenOn;
    }

    /**
     * Needs both at least one tracked started activity and the process named after the package
     * reported at IMPORTANCE_FOREGROUND. A null process list counts as background.
     */
    public static boolean isAppInForeground() {

        if (getInstance().startedActivityNames.isEmpty()) {
            return false;
        }
        ActivityManager am = (ActivityManager) OLOApplication.Companion.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        if (processInfoList == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {

            if (processInfo.processName.equals(OLOApplication.Companion.getContext().getPackageName()) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    // Returns the current network type, notifying registered listeners
    public static int getConnectivityState() {

        return getInstance().connectivityNotifier.dispatchConnectivityChange();
    }

    public final void handleScreenOn(boolean isOnlyScreen) {
    }

    /**
     * On unlock, reschedules the toggle after one second. Then, only if the boost reminder setting
     * is on, the network is connected, a reminder is due and the boost cooldown is over, it posts
     * one popup task on the main thread.
     */
    public final void handleUserPresent() {

        scheduleReminder(1000);

        boolean restricted = SettingsPrefs.isBoostReminderEnabled() && NetworkUtils.isNetworkConnected() && BoostPrefs.isReminderDue()
                && BoostPrefs.isBoostCooldownOver();

        // From here, restricted is true when at least one of the four conditions failed.
        restricted = !restricted;

        if (restricted) {
            return;
        }

        Runnable runnable;
        long delayTime;

        // When isPermissionNeeded is true, it loads the connected apps while the screen is on and
        // runs ShowReminderTask after 5 s, which compares that list's size to the threshold.
        // Otherwise it shows the no-permission popup after 3 s.
        if (UsageStatsPermissionGuide.isPermissionNeeded()) {

            if(screenOn){
                ConnectedAppsManager.getInstance().loadApps();
            }

            // Removing the pending copy first leaves only one popup scheduled after repeated
            // unlocks, timed from the latest one.
            MainThreadPoster.removeCallbacks(boostCheckRunnable);
            runnable = boostCheckRunnable;
            delayTime = 5 * 1000L;
        } else {
            MainThreadPoster.removeCallbacks(noPermissionReminderRunnable);
            runnable = noPermissionReminderRunnable;
            delayTime = 3 * 1000L;
        }
        MainThreadPoster.postDelayed(runnable, delayTime);
    }

    public final void handleScreenOff() {

        scheduleReminder(0);
    }

    /**
     * With the Wi-Fi reminder setting on, it replaces any pending toggle with one run after delay
     * ms, so a burst of calls collapses into the last one. With the setting off, it disables the
     * monitor component directly and no task runs.
     */
    private void scheduleReminder(long delay) {

        if (SettingsPrefs.isWifiReminderEnabled()) {

            BackgroundThread.ThreadHolder.instance.cancel(toggleReminderRunnable);

            BackgroundThread.ThreadHolder.instance.postDelayed(toggleReminderRunnable, delay);
            return;
        }

        SystemUtils.disableComponent(wifiReminderComponent);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Only ConnectivityActivity instances are tracked. A connectivity-aware one joins the
     * listeners, gets an immediate dispatch with the current network type, and then registers the
     * shared receiver on its own context for later changes.
     */
    @Override
    public final void onActivityStarted(Activity activity) {

        if (activity instanceof ConnectivityActivity) {

            BackgroundThread.ThreadHolder.instance.post(new Runnable() {
                @Override
                public final void run() {
                }
            });

            updateActivityState(activity, true);

            ConnectivityActivity connectivityActivity = (ConnectivityActivity) activity;

            if (connectivityActivity.isConnectivityAware()) {

                connectivityNotifier.listeners.add(connectivityActivity);

                receiverRegistered = true;

                connectivityNotifier.dispatchConnectivityChange();

                connectivityActivity.registerReceiver(connectivityNotifier.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {

        // Mirrors onActivityStarted. It detaches a connectivity-aware activity and unregisters the
        // receiver from that activity's context, then removes the class name, which may trigger
        // the reminder toggle.
        if (activity instanceof ConnectivityActivity) {

            ConnectivityActivity connectivityActivity = (ConnectivityActivity) activity;

            if (connectivityActivity.isConnectivityAware()) {

                // Each connectivity-aware activity registers the receiver on its own start and is
                // in listeners until its stop, so only one that registered unregisters; Android
                // rejects unregistering a receiver that is not registered.
                if (connectivityNotifier.listeners.contains(connectivityActivity)) {

                    receiverRegistered = false;

                    connectivityActivity.unregisterReceiver(connectivityNotifier.receiver);
                }
                connectivityNotifier.listeners.remove(connectivityActivity);
            }
            updateActivityState(activity, false);

            BackgroundThread.ThreadHolder.instance.post(new Runnable() {
                @Override
                public final void run() {
                }
            });
        }
    }
}
