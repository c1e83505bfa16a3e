/*
 * Keeps one SessionData object in preferences under a fixed key and exposes its fields through
 * static getters and setters. getSettings loads the object on first use and caches it in a static
 * field. Each setter changes the cached object and writes it back whole through saveSettings. The
 * connection mode starts at -1, which ServerConfig and ServerProfile treat as allowing protocol
 * types 2 and 3.
 */
package app.model2;

import app.util.DeviceInfo;
import app.util.PrefsStore;
import app.util.SystemInfo;

import java.security.SecureRandom;

import ss.OLOApplication;

public class SessionStore {
    /**
     * Preferences key for the whole serialized SessionData; changing it leaves earlier saved data
     * unread.
     */
    private static String storageKey = "APUSR99@";
    private static PrefsStore prefs;
    /**
     * Cached copy shared by all accessors. Once it is loaded, preferences are only written to and
     * never read again.
     */
    private static SessionData settings;

    public static int getLastServerId() {
        return getSettings().sessionFlags;
    }


    private static SessionData getSettings() {
        if (settings == null) {
            try {
                // A NullPointerException while reading is caught and replaced by a fresh
                // SessionData with a new session id and secret, which is not saved until some
                // setter runs.
                settings = (SessionData) getPrefs().getObject(storageKey, SessionData.class);
            } catch (NullPointerException e) {
                settings = new SessionData();
            }
        }
        return settings;
    }

    private static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    private static void saveSettings() {
        // Writes the cached object; every setter goes through getSettings first, so settings is
        // already loaded when this runs.
        getPrefs().putObject(storageKey, settings);
    }

    public static String getAppVersion() {
        return getSettings().appVersion;
    }

    public static String getDeviceId() {
        return getSettings().deviceId;
    }

    public static String getClientId() {
        return getSettings().clientId;
    }

    public static String getIsp() {
        return getSettings().userToken;
    }

    public static String getPublicIp() {
        return getSettings().accountId;
    }

    public static String getSessionId() {
        return getSettings().sessionId;
    }

    /**
     * There is no setter: the secret is set by SessionData's constructor and stays as stored.
     */
    public static String getSessionSecret() {
        return getSettings().sessionSecret;
    }

    public static String getCountryCode() {
        return getSettings().userEmail;
    }

    public static long getConnectedTime() {
        return getSettings().lastUpdateTime;
    }

    public static int getConnectionMode() {
        return getSettings().connectionMode;
    }


    public static void initialize() {
        // Sets the device id, a fixed version string and the client id in turn, and each setter
        // saves immediately.
        setDeviceId(DeviceInfo.getDeviceId());
        setAppVersion("4.0.0");
        setClientId(DeviceInfo.getMacAddress());
    }

    public static void setConnectionMode(int connectionMode) {
        // Mode -1, the default, lets ServerConfig and ServerProfile accept protocol types 2 and 3;
        // any other value accepts types 1 and 3.
        SessionStore.getSettings().connectionMode = connectionMode;
        saveSettings();
    }


    public static void setAppVersion(String version) {
        SessionStore.getSettings().appVersion = version;
        saveSettings();
    }

    public static void setDeviceId(String deviceId) {
        SessionStore.getSettings().deviceId = deviceId;
        saveSettings();
        saveSettings();
    }

    public static void setClientId(String id) {
        SessionStore.getSettings().clientId = id;
        saveSettings();
    }

    public static void setIsp(String isp) {
        SessionStore.getSettings().userToken = isp;
        saveSettings();
    }

    public static void setPublicIp(String ip) {
        SessionStore.getSettings().accountId = ip;
        saveSettings();
    }

    public static void setLastServerId(int serverId) {
        SessionStore.getSettings().sessionFlags = serverId;
        saveSettings();
    }

    public static void setCountryCode(String countryCode) {
        SessionStore.getSettings().userEmail = countryCode;
        saveSettings();
    }

    public static void setConnectedTime(long time) {
        SessionStore.getSettings().lastUpdateTime = time;
        saveSettings();
    }

    public static void setSessionId(String sessionId) {
        SessionStore.getSettings().sessionId = sessionId;
        saveSettings();
    }

    /**
     * The field names are the keys of the stored JSON: userEmail holds the country code, userToken
     * the ISP, accountId the public IP, sessionFlags the last server id reported and lastUpdateTime
     * the connected time.
     */
    static class SessionData {
        String appVersion;
        String deviceId;
        String clientId;
        String userToken;
        String accountId;
        String sessionId;
        String sessionSecret;
        String userEmail;
        int sessionFlags = 0;
        int connectionMode = -1;
        long lastUpdateTime = 0;

        public SessionData() {
            sessionFlags = 0;
            connectionMode = -1;
            lastUpdateTime = 0;
            // Only this constructor sets the session id, from SystemInfo.getTimestamp(), and the
            // secret, a random number from SecureRandom.
            sessionId = SystemInfo.getTimestamp();
            // Masking with Long.MAX_VALUE clears the sign bit, so the secret is a non-negative
            // number of at most 19 digits.
            sessionSecret = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
        }
    }


}
