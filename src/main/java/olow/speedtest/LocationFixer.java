/*
 * Obtains one location per request by asking the LocationManager for a single coarse update and a
 * single fine update at once, then letting a CountDownTimer settle the result. The fine listener
 * reports to the callback as soon as it fires. The coarse listener only records its fix in
 * lastLocation, locationSource and locationTime, and the timer's finish passes that fix on if no
 * fine fix came. With no live fix by the timeout, the finish either reports a last-known location
 * read at the start, marked stale, or calls onNoFix. Listeners and timer share the instance's
 * fields, so one instance serves one request at a time.
 */
package olow.speedtest;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;

public class LocationFixer {

    /**
     * Receives the outcome of requestLocation; between them, the fine listener and the timer's
     * finish call at most one of these methods per request.
     */
    public interface LocationCallback {
        /**
         * time is the fix's age in nanoseconds (0 below API 17). source is 1 for the fine listener
         * or last-known GPS, 2 for the coarse listener or last-known network, and 3 for last-known
         * passive. staleLocation is true only for last-known fallbacks. isMock is 1 or 0 from
         * isFromMockProvider, or -1 below API 18.
         */
        void onLocation(double lat, double lon, float acc, long time, int source, boolean staleLocation, int isMock);

        /**
         * Called by the timer's finish when no live fix came and the last-known fallback is off or
         * found nothing.
         */
        void onNoFix();
    }

    /**
     * Set by the coarse listener. Together with gotPrimaryFix it picks the timer's finish branch,
     * and requestLocation clears both.
     */
    private boolean gotSecondaryFix = false;
    private boolean gotPrimaryFix = false;
    /**
     * Latest live fix with its source code and age, written by whichever listener fired last.
     */
    private Location lastLocation = null;
    private int locationSource = 0;
    private long locationTime = 0;
    /**
     * Last-known fixes used by the fallback. requestLocation does not clear them, so with
     * fetchLastKnown off they keep what an earlier call read, or stay null.
     */
    private Location lastGpsLocation = null;
    private Location lastNetworkLocation = null;
    private Location lastPassiveLocation = null;
    /**
     * Defaults kept by the two-argument constructor.
     */
    private int timeoutMillis = 15000;
    private int intervalMillis = 1000;
    private boolean useLastKnownFallback = false;
    private boolean fetchLastKnown = false;

    /**
     * timeoutMillis is how long live updates are awaited; intervalMillis only sets the timer's
     * tick, whose handler does nothing.
     */
    public LocationFixer(int timeoutMillis, int intervalMillis,
            boolean fetchLastKnown, boolean useLastKnownFallback) {
        this.timeoutMillis = timeoutMillis;
        this.intervalMillis = intervalMillis;
        this.fetchLastKnown = fetchLastKnown;
        this.useLastKnownFallback = useLastKnownFallback;
    }

    public LocationFixer(boolean fetchLastKnown, boolean useLastKnownFallback) {
        this.fetchLastKnown = fetchLastKnown;
        this.useLastKnownFallback = useLastKnownFallback;
    }

    /**
     * Returns at once, and results arrive later through the callback. requestSingleUpdate with a
     * null looper delivers to the calling thread's looper, so that thread needs one.
     */
    public void requestLocation(Context context, final LocationCallback callback) {
        // Clears the per-request state so the timer's finish judges only this request's fixes.
        this.gotSecondaryFix = false;
        this.gotPrimaryFix = false;
        this.lastLocation = null;
        this.locationSource = 0;
        this.locationTime = 0;

        final LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // Without a LocationManager both providers count as disabled and no live update is
        // requested.
        if (lm != null) {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Only the last-known reads depend on fetchLastKnown; the live requests below are
            // made either way.
            if (this.fetchLastKnown) {
                // A SecurityException stops at the first failing read and leaves the remaining
                // fields as they were.
                try {
                    this.lastGpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    this.lastNetworkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    this.lastPassiveLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                } catch (SecurityException e) {
                }
            }
        }

        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Set before reporting, so the timer's finish sees the fix was already delivered
                // and returns without a second callback.
                gotPrimaryFix = true;
                long ageNanos = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Age of the fix on the boot clock: with now at 5,000,000,000 ns and the fix
                    // stamped at 3,000,000,000 ns, locationTime is 2,000,000,000 (2 s).
                    ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                }
                lastLocation = location;
                locationSource = 1;
                locationTime = ageNanos;

                // isFromMockProvider needs API 18; older devices pass -1 instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    callback.onLocation(lastLocation.getLatitude(), lastLocation.getLongitude(),
                            lastLocation.getAccuracy(), locationTime, locationSource, false,
                            lastLocation.isFromMockProvider() ? 1 : 0);
                } else {
                    callback.onLocation(lastLocation.getLatitude(), lastLocation.getLongitude(),
                            lastLocation.getAccuracy(), locationTime, locationSource, false, -1);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        final NetworkLocationListener networkLocationListener = new NetworkLocationListener();

        // A fix never cancels the timer. It always runs to its finish, which removes both
        // listeners and then decides the result.
        final CountDownTimer countDownTimer = new CountDownTimer(
                this.timeoutMillis, this.intervalMillis) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Removing the pending single-update requests keeps a fix that arrives after the
                // timeout from reaching the callback.
                if (locationListener != null) {
                    lm.removeUpdates(locationListener);
                }
                if (networkLocationListener != null) {
                    lm.removeUpdates(networkLocationListener);
                }

                // Both fixes came, and the fine listener has already reported.
                if (gotPrimaryFix && gotSecondaryFix) {
                    return;
                }

                // Only the coarse fix came, so lastLocation holds it with source 2. It is reported
                // as fresh, with the age measured when it arrived.
                if (!gotPrimaryFix && gotSecondaryFix) {
                    if (lastLocation != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            callback.onLocation(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                    lastLocation.getAccuracy(), locationTime, locationSource, false,
                                    lastLocation.isFromMockProvider() ? 1 : 0);
                        } else {
                            callback.onLocation(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                    lastLocation.getAccuracy(), locationTime, locationSource, false, -1);
                        }
                    }
                    return;
                }

                // The fine listener has already reported.
                if (gotPrimaryFix && !gotSecondaryFix) {
                    return;
                }

                // No fresh fix: fall back to the last known locations (gps, network, passive)
                double lat, lng;
                float acc;
                int src, isMock;
                long ageNanos = 0;

                // The fallback tries the GPS, then network, then passive last-known fix, each only
                // when useLastKnownFallback is on. For example, with the flag on, GPS null and
                // network present, the network fix is reported with src 2.
                if (!useLastKnownFallback || lastGpsLocation == null) {
                    if (useLastKnownFallback && lastNetworkLocation != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            ageNanos = SystemClock.elapsedRealtimeNanos() -
                                    lastNetworkLocation.getElapsedRealtimeNanos();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            lat = lastNetworkLocation.getLatitude();
                            lng = lastNetworkLocation.getLongitude();
                            acc = lastNetworkLocation.getAccuracy();
                            src = 2;
                            isMock = lastNetworkLocation.isFromMockProvider() ? 1 : 0;
                        } else {
                            lat = lastNetworkLocation.getLatitude();
                            lng = lastNetworkLocation.getLongitude();
                            acc = lastNetworkLocation.getAccuracy();
                            src = 2;
                            isMock = -1;
                        }
                    } else if (useLastKnownFallback && lastPassiveLocation != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            ageNanos = SystemClock.elapsedRealtimeNanos() -
                                    lastPassiveLocation.getElapsedRealtimeNanos();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            lat = lastPassiveLocation.getLatitude();
                            lng = lastPassiveLocation.getLongitude();
                            acc = lastPassiveLocation.getAccuracy();
                            src = 3;
                            isMock = lastPassiveLocation.isFromMockProvider() ? 1 : 0;
                        } else {
                            lat = lastPassiveLocation.getLatitude();
                            lng = lastPassiveLocation.getLongitude();
                            acc = lastPassiveLocation.getAccuracy();
                            src = 3;
                            isMock = -1;
                        }
                    } else {
                        // Reached when the fallback is off or all three last-known fixes are null.
                        callback.onNoFix();
                        return;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        ageNanos = SystemClock.elapsedRealtimeNanos() -
                                lastGpsLocation.getElapsedRealtimeNanos();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        lat = lastGpsLocation.getLatitude();
                        lng = lastGpsLocation.getLongitude();
                        acc = lastGpsLocation.getAccuracy();
                        src = 1;
                        isMock = lastGpsLocation.isFromMockProvider() ? 1 : 0;
                    } else {
                        lat = lastGpsLocation.getLatitude();
                        lng = lastGpsLocation.getLongitude();
                        acc = lastGpsLocation.getAccuracy();
                        src = 1;
                        isMock = -1;
                    }
                }

                // staleLocation true marks a last-known fix. Its age is measured now, so it
                // includes time from before this request.
                callback.onLocation(lat, lng, acc, ageNanos, src, true, isMock);
            }
        };

        // Started before the requests so the timeout applies even when neither provider is
        // enabled.
        countDownTimer.start();

        // Criteria let the LocationManager pick a provider; the enabled checks only decide whether
        // each request is made. The coarse request goes first, and a SecurityException skips it
        // and leaves the outcome to the timer.
        if (networkEnabled) {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            try {
                lm.requestSingleUpdate(criteria, networkLocationListener, null);
            } catch (SecurityException e) {
            }
        }

        if (gpsEnabled) {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                lm.requestSingleUpdate(criteria, locationListener, null);
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Inner class, so it writes the enclosing instance's fields; it never calls the callback
     * itself.
     */
    class NetworkLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            long ageNanos = 0;
            gotSecondaryFix = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            }
            // May overwrite a fine fix already stored, but then gotPrimaryFix is set and the
            // timer's finish returns without reading lastLocation.
            lastLocation = location;
            locationSource = 2;
            locationTime = ageNanos;
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
