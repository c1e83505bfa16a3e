/*
 * Outcome of ConfigFetcher's lookup, always delivered on the main thread.
 */
package app.api;

import app.model2.GeoIpInfo;

public interface ConfigCallback {
    void onSuccess(GeoIpInfo info);

    void onError(String message);
}
