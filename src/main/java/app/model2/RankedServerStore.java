/*
 * Saves a list of RankedServer objects in preferences and reads back only those with a given group
 * id. The result keeps the stored order and is not sorted here, even though RankedServer compares
 * by priority.
 */
package app.model2;

import app.strings.StringTable;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import ss.OLOApplication;

public class RankedServerStore {
    private static PrefsStore prefs;

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static List<RankedServer> getServersByGroup(int group) {
        List<RankedServer> newList = new ArrayList<>();
        ArrayList<Object> objectList = getPrefs().getObjectList(
                StringTable.getString(-5661891737946L),
                RankedServer.class);
        if (objectList == null || objectList.size() == 0) {
            return newList;
        }
        for (RankedServer server : (ArrayList<RankedServer>) (ArrayList) objectList) {
            // Group ids must match exactly, and a group with no servers gives an empty list.
            if (server.getGroupId() == group) {
                newList.add(server);
            }
        }
        return newList;
    }

    public static void saveServers(ArrayList<RankedServer> servers) {
        getPrefs().putObjectList(StringTable.getString(-5661891737946L), new ArrayList<>(servers));
    }

}
