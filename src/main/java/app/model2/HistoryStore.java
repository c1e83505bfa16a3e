/*
 * Keeps a list of HistoryEntry objects in preferences, newest first. Each change rereads the whole
 * list through getEntries, edits that copy and writes all of it back through saveEntries.
 */
package app.model2;

import app.strings.StringTable;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import ss.OLOApplication;

public class HistoryStore {
    private static PrefsStore prefs;

    public static void addEntry(HistoryEntry historyEntry) {
        List<HistoryEntry> entries = getEntries();
        // Inserting at index 0 puts the newest entry first.
        entries.add(0, historyEntry);
        saveEntries(entries);
    }

    public static void removeEntry(int index) {
        List<HistoryEntry> entries = getEntries();
        // An index out of range, negative ones included, is ignored and nothing is written.
        if (index > -1 && index < entries.size()) {
            entries.remove(index);
            saveEntries(entries);
        }
    }

    public static List<HistoryEntry> getEntries() {
        ArrayList<HistoryEntry> newList = new ArrayList<>();
        ArrayList<Object> objectList = getPrefs().getObjectList(
                StringTable.getString(-5799330691418L),
                HistoryEntry.class);
        // Missing or empty data gives a new empty list, never null.
        if (objectList == null || objectList.size() == 0) {
            return newList;
        }
        for (HistoryEntry historyEntry : (ArrayList<HistoryEntry>) (ArrayList) objectList) {
            newList.add(historyEntry);
        }
        return newList;
    }

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static void saveEntries(List<HistoryEntry> historyEntries) {
        getPrefs().putObjectList(StringTable.getString(-5799330691418L), new ArrayList<>(historyEntries));
    }
}
