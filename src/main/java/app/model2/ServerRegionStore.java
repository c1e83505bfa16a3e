/*
 * Stores a list of ServerRegion in preferences and resolves a region id from a location name and
 * an ISP, or a list of ports from a region id. findIdFor tries the ISP as the alias first, then a
 * fixed fallback alias, and returns -1 when neither matches. getPortsById returns an empty list
 * for an unknown id.
 */
package app.model2;

import android.text.TextUtils;

import app.strings.StringTable;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import ss.OLOApplication;

public class ServerRegionStore {
    private static PrefsStore prefs;

    /**
     * Scans in order and returns the first region with this id; a null or empty list gives null.
     */
    public static ServerRegion findById(List<ServerRegion> list, int region) {
        if (list == null || list.size() == 0) {
            return null;
        }
        for (ServerRegion serverRegion : list) {
            if (serverRegion.getId() == region) {
                return serverRegion;
            }
        }
        return null;
    }

    public static ServerRegion findByNameAndAlias(List<ServerRegion> list, String name, String alias) {
        if (list == null || list.size() == 0) {
            return null;
        }
        for (ServerRegion serverRegion : list) {
            List<String> aliases = serverRegion.getAliases();
            // Names are compared ignoring case through toLowerCase, but aliases are not, except in
            // the special case below.
            if (TextUtils.equals(serverRegion.getName().toLowerCase(), name.toLowerCase())) {
                for (String el : aliases) {
                    // When alias equals one fixed table string, any stored alias that contains a
                    // second fixed string, compared in lower case, counts as a match without
                    // needing to be equal.
                    if (StringTable.getString(-5425668536666L).equals(alias) && el.toLowerCase().contains(
                            StringTable.getString(-5460028275034L))) {
                        return serverRegion;
                    }
                    // In every other case the alias must match exactly, case included.
                    if (TextUtils.equals(el, alias)) {
                        return serverRegion;
                    }
                }
            }
        }
        return null;
    }

    public static List<ServerRegion> getAll() {
        List<ServerRegion> newList = new ArrayList<>();
        ArrayList<Object> objectList = getPrefs().getObjectList(
                StringTable.getString(-5279639648602L),
                ServerRegion.class);
        if (objectList == null || objectList.size() == 0) {
            return newList;
        }
        for (ServerRegion region : (ArrayList<ServerRegion>) (ArrayList) objectList) {
            newList.add(region);
        }
        return newList;
    }

    public static int findIdFor(String location, String isp) {
        List<ServerRegion> all = getAll();
        ServerRegion byNameAndAlias = findByNameAndAlias(all, location, isp);
        if (byNameAndAlias == null) {
            // A second pass with a fixed alias, so a region can still match the location when the
            // ISP is not among its aliases.
            byNameAndAlias = findByNameAndAlias(all, location, StringTable.getString(-5391308798298L));
            if (byNameAndAlias == null) {
                return -1;
            }
        }
        return byNameAndAlias.getId();
    }

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static List<Long> getPortsById(int regionId) {
        ServerRegion findById = findById(getAll(), regionId);
        // An unknown id or an empty store gives an empty list, never null.
        return findById != null ? findById.getPorts() : new ArrayList<Long>();
    }

    public static void saveAll(ArrayList<ServerRegion> list) {
        getPrefs().putObjectList(StringTable.getString(-5279639648602L), new ArrayList<>(list));
    }

}
