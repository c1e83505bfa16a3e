package app.remote;

import com.google.firebase.firestore.j_2;
import com.google.firebase.firestore.l_2;
import com.google.firebase.firestore.x;

import g.d.a.b.g.h_2;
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
     * Fetches geo info, then saves the country code, ISP and query through setUserEmail,
     * setUserToken and setAccountId before calling back.
     */
    public static void loadConfig(String userAgent, String endpoint, ConfigCallback callback) {
        ConfigFetcher.fetchConfig(userAgent, endpoint, new ConfigCallback() {
            @Override
            public void onSuccess(GeoIpInfo data) {
                // Store geographic settings
                int mode = ServerRegionStore.findIdFor(data.getCountryCode(), data.getIsp());
                // Only a changed region id resets the stored DATA value to
                // BridgeValues.getMaxSize(). An unchanged id keeps the current value.
                if (mode != SessionStore.getConnectionMode()) {
                    SessionStore.setConnectionMode(mode);
                    StorageSettings.updateStoredLong(StorageScope.DATA, BridgeValues.getMaxSize());
                }
                SessionStore.setUserEmail(data.getCountryCode());
                SessionStore.setUserToken(data.getIsp());
                SessionStore.setAccountId(data.getQuery());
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

    public static void fetchRecord(long timestamp, FetchCallback callback) {
        getFirestore()
                .a(BridgeValues.getRegion())
                .n(BridgeValues.getLabelOne(), timestamp)
                .b()
                .b(buildCallback(callback));
    }

    /**
     * limit and 0 are passed together as a two-element list.
     */
    public static void fetchRecordRange(long min, long limit, FetchCallback callback) {
        getFirestore()
                .a(BridgeValues.getDeviceName())
                .n(BridgeValues.getLabelOne(), min)
                .p(BridgeValues.getPrimaryLabel(), Arrays.asList(new Number[]{limit, 0}))
                .b()
                .b(buildCallback(callback));
    }

    /**
     * onSuccess runs only when task.p() is true and task.l() is non-null. Every other outcome
     * calls onFailure, so exactly one callback fires.
     */
    private static g.d.a.b.g.c<x> buildCallback(final FetchCallback callback) {
        return new g.d.a.b.g.c<x>() {
            @Override
            public void onComplete(h_2<x> task) {
                if (task.p()) {
                    x result = task.l();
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
    private static j_2 getFirestore() {
        if (firestore == null) {
            firestore = j_2.f();
            l_2 settings = new l_2.b()
                    .g(false)
                    .f();
            firestore.j(settings);
        }
        return firestore;
    }

    public interface FetchCallback {
        void onSuccess(x snapshot);
        void onFailure();
    }

    static j_2 firestore;
}
