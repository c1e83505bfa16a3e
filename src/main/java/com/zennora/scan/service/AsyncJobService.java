/*
 * Queues named background jobs and runs them one at a time on the work thread of a
 * JobIntentService. Each static sender builds an Intent whose action names the job and whose
 * extras carry its parameters, and Launcher.sendAction enqueues that Intent. onHandleWork switches
 * on the action, reads the matching extra keys, and hands the work to a helper such as the
 * foreground tracker, the NetBios scanner, the connected-apps manager or the popup launcher. A job
 * reaches its branch only if the sender and the handler use the same action name and extra keys.
 */
package com.zennora.scan.service;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.zennora.scan.module.reminder.WifiReminderActivity;
import com.zennora.scan.util.ForegroundTracker;
import com.zennora.scan.util.MainThreadPoster;

import app.popup.PopupLauncher;
import app.ui.connected.ConnectedAppsManager;
import app.solrelia.NetBiosScanner;
import app.wifi.main.feature.privilege.InstalledSizeQuery;
import app.wifi.main.feature.privilege.PrivilegeChecker;

import ss.OLOApplication;

public final class AsyncJobService extends JobIntentService {
    /**
     * A shared Launcher instance. Its methods are static, so callers can also reach them through
     * the class.
     */
    public static final Launcher launcher = new Launcher();

    /**
     * Holds the enqueue path. The private constructor means outside code gets an instance only
     * through the launcher field.
     */
    public static final class Launcher {
        private Launcher() {
        }

        /**
         * Stores the result type under key_boost_result_type before enqueueing.
         */
        public static void sendBoostResult(int type) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_boost_result_type", type);
            sendAction("action_load_boost_result_ad", bundle);
        }

        // Work is enqueued with or without extras
        static void sendAction(String action, Bundle extras) {
            Intent intent = new Intent(action);
            if (extras != null) {
                intent.putExtras(extras);
            }
            // Uses the application context, so any code can call this without its own context.
            // Every job uses id 1000, and JobIntentService requires one fixed id for all work
            // enqueued to the same service class. Any exception from enqueueing is swallowed, so
            // the caller never learns that a send failed.
            try {
                JobIntentService.enqueueWork(OLOApplication.Companion.getContext(), AsyncJobService.class, 1000, intent);
            } catch (Exception ignored) {
            }
        }
    }

    public static final void sendWifiDisconnected() {
        Launcher.sendAction("action_wifi_disconnected", null);
    }

    public static final void sendBoostResult(int type) {
        Launcher.sendBoostResult(type);
    }

    /**
     * The handler reads the name with a default of "wifi". Bundle returns that default when the
     * key is missing or maps to null, so sendWifiConnected(null) still shows a reminder named
     * "wifi".
     */
    public static final void sendWifiConnected(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("key_wifi_name", name);
        Launcher.sendAction("action_wifi_connected", bundle);
    }

    /**
     * The handler posts the detect-result task only when this value is null or empty. A non-empty
     * value ends the job without posting anything.
     */
    public static final void sendDetectResultAd(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("key_from_wifi_reminder", from);
        Launcher.sendAction("action_load_detect_result_ad", bundle);
    }

    @Override
    public final void onHandleWork(Intent intent) {
        intent.getAction();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        // An intent with a null or empty action is ignored.
        if (!TextUtils.isEmpty(action)) {
            // Dispatches on the hash of the action string. Each case still compares the full
            // string, because different strings can share a hash. An action with no case falls to
            // default and is dropped.
            switch (action.hashCode()) {
                case -1650908711:
                    if (action.equals("action_load_detect_result_ad")) {
                        // With no extras, or with an empty source value, a DetectResultAdTask with
                        // an empty source is posted to the main thread.
                        if (extras == null) {
                            MainThreadPoster.post(new DetectResultAdTask(""));
                            return;
                        } else if (TextUtils.isEmpty(extras.getString("key_from_wifi_reminder"))) {
                            MainThreadPoster.post(new DetectResultAdTask(""));
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case -1290348196:
                    action.equals("action_wifi_disconnected");
                    return;
                case -807364956:
                    if (TextUtils.equals(action, "action_realtime_protection") && extras != null) {
                        extras.getString("key_package_name", "");
                        return;
                    }
                    return;
                case -775142480:
                    if (action.equals("action_user_present")) {
                        ForegroundTracker.getInstance().handleUserPresent();
                        return;
                    }
                    return;
                case -702460167:
                    if (action.equals("action_load_boost_result_ad") && extras != null) {
                        extras.getInt("key_boost_result_type", 1);
                        return;
                    }
                    return;
                case -688911831:
                    if (action.equals("action_send_udp_packet_list")) {
                        // The force flag is false when no extras were sent. Bundle.getBoolean also
                        // gives false when the key is absent.
                        NetBiosScanner.scanNetwork(extras != null ? extras.getBoolean("key_force") : false);
                        return;
                    }
                    return;
                case -495156344:
                    if (action.equals("action_wifi_connected") && extras != null) {
                        // Only an explicitly empty name skips the popup. A missing or null name
                        // becomes "wifi" through the default.
                        String wifiName = extras.getString("key_wifi_name", "wifi");
                        if (!TextUtils.isEmpty(wifiName)) {
                            // The reminder reads the network's name as WIFI_NAME.
                            Bundle args = new Bundle();
                            args.putString("WIFI_NAME", wifiName);
                            PopupLauncher.show(WifiReminderActivity.class, args);
                        }
                        return;
                    }
                    return;
                case 139559109:
                    if (action.equals("action_screen_off")) {
                        ForegroundTracker.getInstance().handleScreenOff();
                        return;
                    }
                    return;
                case 338977275:
                    if (action.equals("action_app_uninstall")) {
                        if (TextUtils.isEmpty(extras != null ? extras.getString("key_package_name", "") : "") || !PrivilegeChecker.isGranted()) {
                            return;
                        }
                        return;
                    }
                    return;
                case 985645488:
                    if (action.equals("action_load_network_app_info_list")) {
                        ConnectedAppsManager.getInstance().loadApps();
                        return;
                    }
                    return;
                case 1485319235:
                    if (action.equals("action_query_install_app_size")) {
                        InstalledSizeQuery.query();
                        return;
                    }
                    return;
                case 1667069897:
                    if (action.equals("action_screen_on")) {
                        // False is used both when there are no extras and when the key is absent,
                        // and the tracker is called in either case.
                        boolean screenOnDefault = false;
                        if (extras != null) {
                            screenOnDefault = extras.getBoolean("key_screen_on_default", false);
                        }
                        ForegroundTracker.getInstance().handleScreenOn(screenOnDefault);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    static final class DetectResultAdTask implements Runnable {
        DetectResultAdTask(String fromType) {
        }

        @Override
        public final void run() {
        }
    }
}
