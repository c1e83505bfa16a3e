/*
 * Reads a stored list of AppInfo and reads or writes a set of package names, all through one
 * PrefsStore that is created lazily. getPackageSet and setPackageSet take a Context but go through
 * the shared store, whatever context is passed.
 */
package app.model2;

import android.content.Context;

import app.strings.StringTable;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ss.OLOApplication;

public class AppSelectionStore {
    private static PrefsStore prefs;

    public static List<AppInfo> getAppInfoList() {
        List<AppInfo> newList = new ArrayList<>();
        ArrayList<Object> objectList = getPrefs().getObjectList(
                StringTable.getString(-4747063703898L),
                AppInfo.class);
        if (objectList == null || objectList.size() == 0) {
            return newList;
        }
        // Copies into a new list; missing or empty data gives an empty list rather than null.
        for (AppInfo appInfo : (ArrayList<AppInfo>) (ArrayList) objectList) {
            newList.add(appInfo);
        }
        return newList;
    }

    public static Set<String> getPackageSet(Context context) {
        // The default is null, so callers get null until a set has been saved.
        return getPrefs().getStringSetOrDefault(StringTable.getString(-4794308344154L), null);
    }

    /**
     * Created lazily on first use from OLOApplication.Companion.getContext(), with no synchronization.
     */
    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static void setPackageSet(Context context, Set<String> set) {
        getPrefs().putStringSet(StringTable.getString(-4794308344154L), set);
    }


}
