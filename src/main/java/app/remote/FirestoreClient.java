package app.remote;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QuerySnapshot;

import com.google.android.gms.tasks.Task;
import app.api.ConfigCallback;
import app.api.ConfigFetcher;
import app.keys.BridgeValues;
import app.model.StorageScope;
import app.model2.GeoIpInfo;
import app.model2.ServerRegionStore;
import app.model2.SessionStore;
import app.settings2.StorageSettings;

import java.util.Arrays;

/**
 * Loads the location config and queries Firestore collections.
 */
public class FirestoreClient {

    /**
     * Fetches geo info, then saves the country code, ISP and query through setCountryCode,
     * setIsp and setPublicIp before calling back.
     */
    public static void loadConfig(String userAgent, String endpoint, ConfigCallback callback) {
        ConfigFetcher.fetchConfig(userAgent, endpoint, new ConfigCallback() {
            @Override
            public void onSuccess(GeoIpInfo data) {
                // Store geographic settings
                int mode = ServerRegionStore.findIdFor(data.getCountryCode(), data.getIsp());
                // Only a changed region id resets the stored DATA value to
                // BridgeValues.getInitialVersion(). An unchanged id keeps the current value.
                if (mode != SessionStore.getConnectionMode()) {
                    SessionStore.setConnectionMode(mode);
                    StorageSettings.setFetchedVersion(StorageScope.DATA, BridgeValues.getInitialVersion());
                }
                SessionStore.setCountryCode(data.getCountryCode());
                SessionStore.setIsp(data.getIsp());
                SessionStore.setPublicIp(data.getQuery());
                callback.onSuccess(data);
            }

            @Override
            public void onError(String message) {
                // On error no SessionStore value is written, and the message is passed through
                // unchanged.
                callback.onError(message);
            }
        });
    }

    public static void fetchConfigDocuments(long version, FetchCallback callback) {
        getFirestore()
                .collection(BridgeValues.getConfigCollection())
                .whereGreaterThan(BridgeValues.getVersionField(), version)
                .get()
                .addOnCompleteListener(buildCallback(callback));
    }

    /**
     * mode and 0 are passed together as a two-element list.
     */
    public static void fetchServerDocuments(long version, long mode, FetchCallback callback) {
        getFirestore()
                .collection(BridgeValues.getServerCollection())
                .whereGreaterThan(BridgeValues.getVersionField(), version)
                .whereIn(BridgeValues.getModeField(), Arrays.asList(new Number[]{mode, 0}))
                .get()
                .addOnCompleteListener(buildCallback(callback));
    }

    /**
     * onSuccess runs only when task.isSuccessful() is true and task.getResult() is non-null.
     * Every other outcome calls onFailure, so exactly one callback fires.
     */
    private static com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot> buildCallback(final FetchCallback callback) {
        return new com.google.android.gms.tasks.OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    QuerySnapshot result = task.getResult();
                    if (result != null) {
                        callback.onSuccess(result);
                        return;
                    }
                }
                callback.onFailure();
            }
        };
    }

    /**
     * Created lazily on first use; settings are applied only on the call that creates it. Later
     * calls reuse the instance.
     */
    private static FirebaseFirestore getFirestore() {
        if (firestore == null) {
            firestore = FirebaseFirestore.getInstance();
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(false)
                    .build();
            firestore.setFirestoreSettings(settings);
        }
        return firestore;
    }

    public interface FetchCallback {
        void onSuccess(QuerySnapshot snapshot);
        void onFailure();
    }

    static FirebaseFirestore firestore;
}
