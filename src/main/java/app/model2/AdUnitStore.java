/*
 * Looks up ad unit ids in a list of ServerConfig entries that saveAll stores as one object list in
 * PrefsStore. getAdUnitId first checks the default entry through getDefaultAdUnitId. It then
 * builds a key from the ad type's prefix and an index, finds the entry with that name, and returns
 * the entry's country field only if isAllowed passes for the connection mode held in SessionStore.
 * Each lookup rereads the whole list from preferences.
 */
package app.model2;

import android.text.TextUtils;

import app.model.AdType;
import app.strings.StringTable;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import ss.OLOApplication;

public class AdUnitStore {
    /**
     * Public and created lazily by getPrefs, so code that reads this field directly sees null
     * until getPrefs has run once.
     */
    public static PrefsStore prefs;
    /**
     * Name prefixes for the entries; getAdUnitId appends the index to each of them except
     * defaultKey.
     */
    public static String interstitialKey = StringTable.getString(-5052006381914L);
    public static String bannerKey = StringTable.getString(-5094956054874L);
    public static String rewardKey = StringTable.getString(-5142200695130L);
    public static String nativeKey = StringTable.getString(-5189445335386L);
    public static String defaultKey = StringTable.getString(-5236689975642L);

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static String getDefaultAdUnitId() {
        // If no entry is named defaultKey, or its protocol type is not allowed in the current
        // mode, a fixed table string is returned instead of an entry's country field.
        ServerConfig findByName = findByName(getAll(), defaultKey);
        if (findByName == null) {
            return StringTable.getString(-5026236578138L);
        }
        if (findByName.isAllowed()) {
            return findByName.getCountry();
        }
        return StringTable.getString(-5030531545434L);
    }

    public static String getAdUnitId(AdType adType, int index) {
        // TextUtils.isEmpty treats null and "" alike, so either one skips the typed lookup and
        // returns a fixed table string.
        if (TextUtils.isEmpty(getDefaultAdUnitId())) {
            return StringTable.getString(-5034826512730L);
        }
        // Result unused.
        StringTable.getString(-5039121480026L);
        String key;
        // Example: AdType.BANNER with index 2 gives bannerKey followed by "2". Any other type
        // falls back to defaultKey and ignores the index.
        if (adType == AdType.INTER) {
            key = interstitialKey + index;
        } else if (adType == AdType.BANNER) {
            key = bannerKey + index;
        } else if (adType == AdType.REWARD) {
            key = rewardKey + index;
        } else if (adType == AdType.NATIVE) {
            key = nativeKey + index;
        } else {
            key = defaultKey;
        }
        ServerConfig findByName = findByName(getAll(), key);
        if (findByName == null) {
            return StringTable.getString(-5043416447322L);
        }
        if (findByName.isAllowed()) {
            return findByName.getCountry();
        }
        return StringTable.getString(-5047711414618L);
    }

    /**
     * Scans the list in order and returns the first entry whose name equals name. TextUtils.equals
     * treats two nulls as equal, and a null or empty list gives null.
     */
    public static ServerConfig findByName(List<ServerConfig> list, String name) {
        if (list == null || list.size() == 0) {
            return null;
        }
        for (ServerConfig config : list) {
            if (TextUtils.equals(config.getName(), name)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Reads the list that saveAll writes.
     */
    public static List<ServerConfig> getAll() {
        // Returns a new list that callers may change without touching what is stored. Missing or
        // empty data gives an empty list, never null.
        List<ServerConfig> newList = new ArrayList<>();
        ArrayList<Object> objectList = getPrefs().getObjectList(
                StringTable.getString(-4940337232218L),
                ServerConfig.class);
        if (objectList == null || objectList.size() == 0) {
            return newList;
        }
        for (ServerConfig server : (ArrayList<ServerConfig>) (ArrayList) objectList) {
            newList.add(server);
        }
        return newList;
    }

    public static void saveAll(ArrayList<ServerConfig> servers) {
        getPrefs().putObjectList(StringTable.getString(-4940337232218L), new ArrayList<>(servers));
    }

}
