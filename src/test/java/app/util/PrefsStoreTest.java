/*
 * Round-trips values through a PrefsStore built on the Robolectric application. The tests check
 * that string lists keep entries that contain commas or are empty, and that object lists come back
 * as the class asked for. They also pin how a missing object key and a null string write behave.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.model2.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private final PrefsStore store = new PrefsStore(RuntimeEnvironment.getApplication());

    @Test
    public void listsAndObjectsComeBackAsWritten() {
        // A key never written reads back as an empty list, not null.
        assertTrue(store.getStringList("missing").isEmpty());
        // The comma inside "b,c" and the trailing empty string must both survive. A plain
        // comma-joined encoding would split the one or drop the other.
        store.putStringList("list", new ArrayList<>(Arrays.asList("a", "b,c", "")));
        assertEquals(Arrays.asList("a", "b,c", ""), store.getStringList("list"));

        ArrayList<Object> entries = new ArrayList<>();
        entries.add(new HistoryEntry("t1", "d1"));
        entries.add(new HistoryEntry("t2", "d2"));
        store.putObjectList("entries", entries);
        // The class argument sets the element type, so the elements can be cast back to
        // HistoryEntry.
        List<Object> back = store.getObjectList("entries", HistoryEntry.class);
        assertEquals(2, back.size());
        assertEquals("d2", ((HistoryEntry) back.get(1)).getDetail());
    }

    @Test
    public void missingObjectThrowsAndNullStringKeepsTheOldValue() {
        try {
            // Reading an absent object key is expected to throw NullPointerException rather than
            // return null.
            store.getObject("none", HistoryEntry.class);
            throw new AssertionError("expected NullPointerException");
        } catch (NullPointerException expected) {
        }
        store.putString("k", "v");
        // A null write is expected to leave the earlier value in place.
        store.putString("k", null);
        assertEquals("v", store.getString("k"));
    }
}
