package app.settings2;

import android.content.Context;

import app.util.NetworkUtils;
import app.util.PrefsStore;
import ss.OLOApplication;

/**
 * App-wide settings in the default preferences.
 */
public class AppSettings {
    private static PrefsStore prefs;

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static boolean isDarkTheme() {
        return getPrefs().getBoolean("notify_enabled");
    }

    public static void setDarkTheme(boolean dark) {
        getPrefs().putBoolean("notify_enabled", dark);
    }

    public static boolean isDebugMode() {
        return getPrefs().getBoolean("debug_mode");
    }

    // True once the user agreed to the terms on the splash screen.
    public static boolean isTermsAgreed() {
        return getPrefs().getBoolean("first_run");
    }

    public static void setTermsAgreed(boolean value) {
        getPrefs().putBoolean("first_run", value);
    }

    public static boolean hasAcceptedTerms() {
        return getPrefs().getBoolean("accepted_terms");
    }

    public static int getLaunchCount() {
        return getPrefs().getInt("launch_count");
    }

    public static void setLaunchCount(int count) {
        getPrefs().putInt("launch_count", count);
    }

    // The device id that the server config was last fetched for.
    public static String getConfigDeviceId() {
        return getPrefs().getString("config_device_id");
    }

    // The server picked in the list for the other connection modes; the list's first until then.
    public static void setSelectedServerId(String serverId) {
        getPrefs().putString("user_token", serverId);
    }

    public static String getSelectedServerId() {
        return getPrefs().getString("user_token");
    }

    public static int getConfigVersionCode() {
        return getPrefs().getInt("version_code");
    }

    /**
     * Records the device id and the app's version code that the server config was fetched for.
     */
    public static void initialize(Context context) {
        getPrefs().putString("config_device_id", NetworkUtils.getDeviceId());
        getPrefs().putInt("version_code", NetworkUtils.getVersionCode(context));
    }

    public static long getCacheLimit() {
        return getPrefs().getLongOrDefault("cache_limit", 0);
    }

    public static void setCacheLimit(int limit) {
        getPrefs().putLong("cache_limit", limit);
    }
}
