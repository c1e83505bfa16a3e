/*
 * fetchConfig sends one GET on a new thread and turns each result into exactly one callback call,
 * posted to the main thread: success with the parsed object, or an error message.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.model2.GeoIpInfo;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The geo-IP lookup: one GET of the endpoint, whose JSON answer is read as GeoIpInfo. The request
 * runs on its own thread and the callback on the main thread.
 */
public class ConfigFetcher {

    public static void fetchConfig(final String userAgent, final String endpoint, final ConfigCallback callback) {
        // Built on the main looper, so callbacks reach the UI thread whatever thread called
        // fetchConfig.
        final Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(endpoint)) {
            // A null or empty endpoint fails without a thread; it is still posted, so the callback
            // never runs inside fetchConfig.
            main.post(() -> callback.onError("no endpoint"));
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(10000);
                // Ten seconds each; a timeout throws and ends up in onError.
                connection.setReadTimeout(10000);
                if (!TextUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                // For an HTTP error status, getInputStream throws, which goes to the catch and
                // onError.
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    GeoIpInfo info = new Gson().fromJson(reader, GeoIpInfo.class);
                    // Gson returns null for an empty body.
                    if (info == null) {
                        main.post(() -> callback.onError("empty answer"));
                    } else {
                        main.post(() -> callback.onSuccess(info));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // A null message becomes the text "null".
                main.post(() -> callback.onError(String.valueOf(e.getMessage())));
            }
        }).start();
    }
}
