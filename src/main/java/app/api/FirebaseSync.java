/*
 * Each public method builds a map of fields and hands it to push, which merges it into
 * users/<device id>. With merge, fields from separate calls build up in one document, and a call
 * overwrites only its own keys. Nothing here waits for the write, and no result comes back to the
 * caller.
 */
package app.api;

import android.content.Context;

import app.model2.SessionStore;
import app.util.NetworkUtils;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps this device's record in the remote store: who it is, where it connects from, the last
 * server it used and its connected time.
 */
public class FirebaseSync {

    private static void push(Map<String, Object> fields) {
        try {
            // The document id is the device id, so every push from this device goes to the same
            // record.
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(NetworkUtils.getDeviceId())
                    .set(fields, SetOptions.merge());
        } catch (Exception e) {
            // Only exceptions thrown while starting the write land here; a write that fails later
            // is not reported.
            e.printStackTrace();
        }
    }

    public static void pushSession() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("session", SessionStore.getSessionId());
        push(fields);
    }

    public static void pushAllStats(Context context) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("version", SessionStore.getAppVersion());
        fields.put("client", SessionStore.getClientId());
        fields.put("country", SessionStore.getCountryCode());
        fields.put("isp", SessionStore.getIsp());
        fields.put("ip", SessionStore.getPublicIp());
        push(fields);
    }

    public static void syncTimeOffset(Context context) {
        Map<String, Object> fields = new HashMap<>();
        // The UTC offset in milliseconds at this moment, daylight saving included. Example: UTC+2
        // gives 7200000.
        fields.put("time_offset", (long) TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        push(fields);
    }

    public static void pushServer(Context context, long serverId) {
        Map<String, Object> fields = new HashMap<>();
        // Stored as a number under "server", replacing the last one.
        fields.put("server", serverId);
        push(fields);
    }

    public static void pushConnectedTime(Context context) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("connected_time", SessionStore.getConnectedTime());
        push(fields);
    }
}
