/*
 * Checks FirestoreClient's server and config fetches against documents that each test writes as
 * JSON files under firestore/<collection>/<id>.json in the app's files directory. Results arrive
 * through FetchCallback only after the main looper is idled, so every fetch is followed by an idle
 * before the asserts. The shared callback records each delivered document as id@version in ids and
 * sets failed on error. Both fields start fresh for each test, because JUnit creates a new
 * instance per test.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class FirestoreClientTest {
    /**
     * Compared as an ordered list, so the asserts also fix the order in which the snapshot yields
     * documents.
     */
    private final List<String> ids = new ArrayList<>();
    private boolean failed;
    private final FirestoreClient.FetchCallback callback = new FirestoreClient.FetchCallback() {
        @Override
        public void onSuccess(QuerySnapshot snapshot) {
            for (QueryDocumentSnapshot document : snapshot) {
                ids.add(document.getId() + "@" + document.getData().get("version"));
            }
        }

        @Override
        public void onFailure() {
            failed = true;
        }
    };

    @Before
    public void fresh() {
        StaticCaches.resetApp();
    }

    private static void put(String collection, String id, String json) throws IOException {
        // The directory may already exist from an earlier put. In that case mkdirs returns false,
        // and the result is ignored.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firestore/" + collection);
        dir.mkdirs();
        Files.write(new File(dir, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void serverRangeKeepsNewerDocumentsOfTheModeOrOfAllModes() throws IOException {
        put("servers", "a", "{\"version\": 1, \"mode\": 2}");
        put("servers", "b", "{\"version\": 5, \"mode\": 2}");
        put("servers", "c", "{\"version\": 6, \"mode\": 0}");
        put("servers", "d", "{\"version\": 7, \"mode\": 3}");
        put("servers", "e", "{\"mode\": 2}");
        // With 1 and 2, only documents newer than version 1 in mode 2 or mode 0 are kept. a is not
        // newer, d has mode 3, and e has no version, which leaves b@5 and c@6.
        FirestoreClient.fetchServerDocuments(1, 2, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("b@5", "c@6"), ids);
    }

    @Test
    public void configRecordsComeNewerThanTheStoredVersionAndABrokenFileFails() throws IOException {
        // An empty config collection succeeds with no documents rather than failing.
        FirestoreClient.fetchConfigDocuments(0, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ids.isEmpty());
        assertTrue(!failed);

        put("config", "meta", "{\"version\": 3}");
        put("config", "presets", "{\"version\": 2}");
        // Only versions above 2 come back: meta at 3 does, presets at 2 does not.
        FirestoreClient.fetchConfigDocuments(2, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("meta@3"), ids);

        // A truncated JSON file makes the whole config fetch report onFailure, even though the
        // other two files are valid.
        put("config", "regions", "{\"version\": ");
        FirestoreClient.fetchConfigDocuments(0, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed);
    }
}
