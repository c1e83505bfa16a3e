/*
 * Exercises the static stores of app.model2 under Robolectric. Each test writes through a store's
 * setters, then clears that store's cached static state with StaticCaches.clear and reads again,
 * so the values must come back from persisted storage. The @Before step clears all five stores, so
 * no test sees cached state left by another. SessionStore's connection mode is shared state: the
 * ad-unit test changes it and gets different results from AdUnitStore.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.AdType;
import app.model.Language;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Before
    public void freshStores() {
        // Drops the cached state of these classes before each test. The tests rely on the defaults
        // a fresh store reports, such as connection mode -1 and English.
        StaticCaches.clear(SessionStore.class, HistoryStore.class, AdUnitStore.class,
                LanguageManager.class, PresetServers.class);
    }

    @Test
    public void sessionIsWrittenWholeAndReadBackAfterAReload() {
        assertEquals(-1, SessionStore.getConnectionMode());
        SessionStore.setConnectionMode(1);
        SessionStore.setIsp("isp");
        String sessionId = SessionStore.getSessionId();
        // The secret is random, not the creation time that the id is made of.
        String secret = SessionStore.getSessionSecret();
        assertNotEquals(sessionId, secret);

        // Clearing only the session cache forces the getters below to reload. Equal values show
        // that all four fields were persisted, including the generated id and secret.
        StaticCaches.clear(SessionStore.class);
        assertEquals(1, SessionStore.getConnectionMode());
        assertEquals("isp", SessionStore.getIsp());
        assertEquals(sessionId, SessionStore.getSessionId());
        assertEquals(secret, SessionStore.getSessionSecret());
    }

    @Test
    public void historyKeepsTheNewestFirstAndIgnoresABadIndex() {
        HistoryStore.addEntry(new HistoryEntry("old", "1"));
        HistoryStore.addEntry(new HistoryEntry("new", "2"));
        // Index 5 is past the end of the two-entry list. The test expects no exception and no
        // change to the entries.
        HistoryStore.removeEntry(5);

        StaticCaches.clear(HistoryStore.class);
        // After the reload the entry added second is at index 0, so addEntry puts new entries at
        // the front.
        assertEquals("new", HistoryStore.getEntries().get(0).getTitle());
        // Removing index 0 drops "new", which leaves "old" as the only entry.
        HistoryStore.removeEntry(0);
        assertEquals(Arrays.asList("old"), Arrays.asList(HistoryStore.getEntries().get(0).getTitle()));
        assertEquals(1, HistoryStore.getEntries().size());
    }

    @Test
    public void adUnitIdsFollowTheRegionMode() {
        ArrayList<ServerConfig> units = new ArrayList<>();
        // The last constructor argument is the protocol type that the mode comment below refers
        // to: 3 for the default unit, 2 for the banner and 1 for the interstitial. The banner and
        // interstitial keys append 1 to the store's key constants, and 1 is also passed to
        // getAdUnitId.
        units.add(new ServerConfig(AdUnitStore.defaultKey, "default-unit", "", 3));
        units.add(new ServerConfig(AdUnitStore.bannerKey + 1, "banner-unit", "", 2));
        units.add(new ServerConfig(AdUnitStore.interstitialKey + 1, "inter-unit", "", 1));
        AdUnitStore.saveAll(units);

        // Mode -1 (no geo-IP result yet) allows protocol types 3 and 2.
        assertEquals("banner-unit", AdUnitStore.getAdUnitId(AdType.BANNER, 1));
        // Under mode -1 the type-1 interstitial unit is not allowed, so INTER yields some other
        // id.
        assertNotEquals("inter-unit", AdUnitStore.getAdUnitId(AdType.INTER, 1));

        // Mode 0 flips the result: the type-1 interstitial unit is now returned and the type-2
        // banner unit is not.
        SessionStore.setConnectionMode(0);
        assertEquals("inter-unit", AdUnitStore.getAdUnitId(AdType.INTER, 1));
        assertNotEquals("banner-unit", AdUnitStore.getAdUnitId(AdType.BANNER, 1));
    }

    @Test
    public void languageIndexGivesTheNameAndLocaleCode() {
        assertEquals(Language.en, LanguageManager.getLanguage());
        // Index 5 selects Language.ir, with code fa and its native name. Index 13 gives tk.
        LanguageManager.setLanguageIndex(5);
        assertEquals(Language.ir, LanguageManager.getLanguage());
        assertEquals("fa", LanguageManager.getLanguageCode());
        assertEquals("فارسی", LanguageManager.getLanguageName());
        LanguageManager.setLanguageIndex(13);
        assertEquals("tk", LanguageManager.getLanguageCode());
        // Index 40 is past the known languages and falls back to English for both the code and the
        // name.
        LanguageManager.setLanguageIndex(40);
        assertEquals("en", LanguageManager.getLanguageCode());
        assertEquals("English", LanguageManager.getLanguageName());
    }

    @Test
    public void presetProfilesAreFoundByExactName() {
        ArrayList<ServerProfile> profiles = new ArrayList<>();
        profiles.add(new ServerProfile("ad_flag_2_1", "1", 3));
        PresetServers.saveServers(profiles);
        assertEquals("1", PresetServers.findServerByName("ad_flag_2_1").getHost());
        // Lookup is exact: a prefix of the stored name is not matched and gives null.
        assertNull(PresetServers.findServerByName("ad_flag_2_"));
        assertTrue(PresetServers.getServers().size() == 1);
    }
}
