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
    public static ConnectionSettings getMetaSettings() {
        try {
            return (ConnectionSettings) getPrefs().getObject("account_info", ConnectionSettings.class);
        } catch (Exception e) {
            return new ConnectionSettings();
        }
    }

    public static void setMetaSettings(ConnectionSettings settings) {
        getPrefs().putObject("account_info", settings);
    }

    /**
     * The rate dialog's interval from its preset: it shows once in that many calls of
     * AdDisplayHelper.showRateDialogIfNeeded; 0 when it is empty or not a number.
     */
    public static int getRateDialogInterval() {
        try {
            return Integer.parseInt(getPrefs().getString("stored_string").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setRateDialogInterval(String value) {
        getPrefs().putString("stored_string", value);
    }

    /**
     * The version of the newest document fetched in that scope; BridgeValues.getInitialVersion()
     * when nothing was fetched yet.
     */
    public static long getFetchedVersion(StorageScope scope) {
        return getPrefs().getLongOrDefault("stored_long_" + scope.name(), BridgeValues.getInitialVersion());
    }

    public static void setFetchedVersion(StorageScope scope, long version) {
        getPrefs().putLong("stored_long_" + scope.name(), version);
    }

    public static String getGeoIpEndpoint() {
        return getPrefs().getString("primary_token");
    }

    public static void setGeoIpEndpoint(String endpoint) {
        getPrefs().putString("primary_token", endpoint);
    }

    public static String getGeoIpUserAgent() {
        return getPrefs().getString("secondary_token");
    }

    public static void setGeoIpUserAgent(String userAgent) {
        getPrefs().putString("secondary_token", userAgent);
    }

    public static List<String> getStringList() {
        return getPrefs().getStringList("string_list");
    }

    public static void setStringList(ArrayList<String> list) {
        getPrefs().putStringList("string_list", list);
    }
}
