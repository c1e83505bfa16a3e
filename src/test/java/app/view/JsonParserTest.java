/*
 * Calls each JsonParser parse method on a map whose payload text cannot be turned into data. The
 * tests pin the fallback results: empty lists, default field values, and no change to the selected
 * server id held in AppSettings. Each call uses keys looked up in StringTable, passed as given.
 */
package app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.settings2.AppSettings;
import app.strings.StringTable;
import ss.data.LatencyResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.StaticCaches;

/**
 * The payloads can't be decrypted here (the cipher and keys are hidden), so these are the branches
 * a failed decryption takes.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Before
    public void fresh() {
        StaticCaches.resetApp();
    }

    /**
     * Puts a number under one looked-up key and a fixed text under another. Each parse method
     * below gets its own pair of ids, passed through unchanged.
     */
    private static Map<String, Object> payload(long numberId, long textId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put(StringTable.lookup(numberId), 7L);
        payload.put(StringTable.lookup(textId), "bm90IGEgcGF5bG9hZA==");
        return payload;
    }

    @Test
    public void undecryptableListsAreEmptyAndKeepTheStoredToken() {
        assertTrue(JsonParser.parseEntries(payload(-3608897370458L, -3617487305050L)).isEmpty());
        // Storing a known id first lets the assert below show that a failed parseStrings leaves
        // the stored id untouched.
        AppSettings.setSelectedServerId("kept");
        assertTrue(JsonParser.parseStrings(payload(-4012624296282L, -4021214230874L)).isEmpty());
        assertEquals("kept", AppSettings.getSelectedServerId());
    }

    @Test
    public void undecryptableRecordsGiveTheirDefaults() {
        // 400 is the port a profile reports when nothing could be parsed.
        assertEquals(400, JsonParser.parseProfile(payload(-4029804165466L, -4038394100058L)).getPort());
        // The same two ids serve as the keys of the server document in ConnectTest's sync test.
        LatencyResult server = JsonParser.parseSettings(payload(-4167243118938L, -4175833053530L));
        assertEquals("", server.getConfig());
        assertFalse(server.isEnabled());
    }
}
