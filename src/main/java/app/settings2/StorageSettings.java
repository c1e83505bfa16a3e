package app.settings2;

import app.keys.BridgeValues;
import app.model.StorageScope;
import app.model2.ConnectionSettings;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import ss.OLOApplication;

/**
 * What the remote config leaves on the device: the versions of the data already fetched, the
 * meta settings, the geo-IP endpoints from the presets and the string list.
 */
public class StorageSettings {
    private static PrefsStore prefs;

    private static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    /**
     * The defaults of ConnectionSettings until the meta document has been stored.
     */
    public static ConnectionSettings getAccountInfo() {
        try {
            return (ConnectionSettings) getPrefs().getObject("account_info", ConnectionSettings.class);
        } catch (Exception e) {
            return new ConnectionSettings();
        }
    }

    public static void setAccountInfo(ConnectionSettings settings) {
        getPrefs().putObject("account_info", settings);
    }

    /**
     * The stored preset read as a number; 0 when it is empty or not a number.
     */
    public static int getStoredInt() {
        try {
            return Integer.parseInt(getPrefs().getString("stored_string").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setStoredString(String value) {
        getPrefs().putString("stored_string", value);
    }

    /**
     * The version of the newest document fetched in that scope; BridgeValues.getInitialVersion() when
     * nothing was fetched yet.
     */
    public static long getStoredLong(StorageScope scope) {
        return getPrefs().getLongOrDefault("stored_long_" + scope.name(), BridgeValues.getInitialVersion());
    }

    public static void updateStoredLong(StorageScope scope, long value) {
        getPrefs().putLong("stored_long_" + scope.name(), value);
    }

    public static String getPrimaryToken() {
        return getPrefs().getString("primary_token");
    }

    public static void setPrimaryToken(String token) {
        getPrefs().putString("primary_token", token);
    }

    public static String getSecondaryToken() {
        return getPrefs().getString("secondary_token");
    }

    public static void setSecondaryToken(String token) {
        getPrefs().putString("secondary_token", token);
    }

    public static List<String> getStringList() {
        return getPrefs().getStringList("string_list");
    }

    public static void setStringList(ArrayList<String> list) {
        getPrefs().putStringList("string_list", list);
    }
}
