/*
 * The whole list is stored as one object list under a single preference key. Each change reads the
 * full list, edits it in memory and writes the full list back, so a call always sees the latest
 * saved state and replaces it whole.
 */
package app.settings2;

import app.util.PrefsStore;
import ss.OLOApplication;
import ss.data.LatencyResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The saved servers, one entry per server id.
 */
public class CacheEvictor {
    private static PrefsStore prefs;

    private static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static List<LatencyResult> loadItems() {
        List<LatencyResult> items = new ArrayList<>();
        // Entries come back as Object and are cast, so stored entries must be LatencyResult.
        for (Object item : getPrefs().getObjectList("saved_servers", LatencyResult.class)) {
            items.add((LatencyResult) item);
        }
        return items;
    }

    private static void saveItems(List<LatencyResult> items) {
        getPrefs().putObjectList("saved_servers", new ArrayList<Object>(items));
    }

    public static void clearCache() {
        getPrefs().remove("saved_servers");
    }

    // A server already saved under the same id is replaced.
    public static void saveItem(LatencyResult server) {
        List<LatencyResult> items = loadItems();
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match, and the new server keeps the old one's place. Example:
            // [A, B] with B' the same as B becomes [A, B'].
            if (items.get(i).isSameAs(server)) {
                items.set(i, server);
                saveItems(items);
                return;
            }
        }
        // No match, so it goes to the end.
        items.add(server);
        saveItems(items);
    }

    // Drops the servers on the given ports.
    public static void removeItems(List<Long> ports) {
        List<LatencyResult> items = loadItems();
        Iterator<LatencyResult> it = items.iterator();
        while (it.hasNext()) {
            // contains compares by equals against the boxed port, so the ports must be Long
            // values.
            if (ports.contains(it.next().getPort())) {
                it.remove();
            }
        }
        // Written back even when nothing was removed.
        saveItems(items);
    }

    // Drops the servers that are switched off.
    public static void evictIfNeeded() {
        List<LatencyResult> items = loadItems();
        Iterator<LatencyResult> it = items.iterator();
        while (it.hasNext()) {
            // Servers whose isEnabled is false are dropped; the rest keep their order.
            if (!it.next().isEnabled()) {
                it.remove();
            }
        }
        saveItems(items);
    }
}
