/*
 * Keeps a list of ServerProfile entries in preferences under one table key and looks them up by
 * name. saveServers replaces the whole list, getServers returns a new copy of it, and findServerIn
 * scans that copy for the first profile whose name matches. None of these lookups calls isAllowed.
 */
package app.model2;

import android.text.TextUtils;

import app.strings.StringTable;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import ss.OLOApplication;

public class PresetServers {
    private static PrefsStore prefs;

    /**
     * Created on the first call from the application context, so OLOApplication must be set up
     * before any lookup.
     */
    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }




    /**
     * Each named finder uses a fixed table name and returns null when that profile is not
     * stored.
     */
    public static ServerProfile findGeoIpEndpointPreset() {
        return findServerIn(getServers(), StringTable.getString(-6091388467546L));
    }

    public static ServerProfile findGeoIpUserAgentPreset() {
        return findServerIn(getServers(), StringTable.getString(-6022668990810L));
    }

    public static ServerProfile findRateDialogIntervalPreset() {
        return findServerIn(getServers(), StringTable.getString(-6434985851226L));
    }

    public static ServerProfile findUpdatePreset() {
        return findServerIn(getServers(), StringTable.getString(-6340496570714L));
    }


    public static ServerProfile findNoticePreset() {
        return findServerIn(getServers(), StringTable.getString(-6263187159386L));
    }



    public static ServerProfile findWhatsAppPreset() {
        return findServerIn(getServers(), StringTable.getString(-6160107944282L));
    }



    public static ServerProfile findSeventhPresetServer() {
        return findServerIn(getServers(), StringTable.getString(-6525180164442L));
    }



    public static ServerProfile findServerByName(String name) {
        // A null name matches only a profile whose name is also null, because TextUtils.equals
        // treats two nulls as equal.
        return findServerIn(getServers(), name);
    }

    public static ServerProfile findServerIn(List<ServerProfile> list, String name) {
        // A null list and an empty list both give null, the same as a name that is not found.
        if (list == null || list.size() == 0) {
            return null;
        }
        for (ServerProfile profile : list) {
            // Stops at the first match, so when names repeat, the later profiles are never
            // returned.
            if (TextUtils.equals(profile.getName(), name)) {
                return profile;
            }
        }
        return null;
    }

    public static List<ServerProfile> getServers() {
        List<ServerProfile> newList = new ArrayList<>();
        ArrayList<Object> objectList = getPrefs().getObjectList(
                StringTable.getString(-5893819971930L),
                ServerProfile.class);
        // Never returns null: missing or empty data gives a new empty list.
        if (objectList == null || objectList.size() == 0) {
            return newList;
        }
        for (ServerProfile server : (ArrayList<ServerProfile>) (ArrayList) objectList) {
            newList.add(server);
        }
        return newList;
    }

    public static void saveServers(ArrayList<ServerProfile> servers) {
        // Replaces the stored list as a whole, writing a new ArrayList built from the argument.
        getPrefs().putObjectList(StringTable.getString(-5893819971930L), new ArrayList<>(servers));
    }

}
