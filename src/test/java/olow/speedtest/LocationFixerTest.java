/*
 * Checks that LocationFixer still reports a GPS fix when the shadow LocationManager has no
 * last-known location and the fix only arrives after the request. The anonymous callback writes
 * into a one-element array, because a captured local must be effectively final.
 */
package olow.speedtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationFixerTest {
    @Test
    public void withoutLastKnownLocationsAFreshGpsFixIsStillReported() {
        Application context = RuntimeEnvironment.getApplication();
        // Without the fine-location grant the fixer would not receive updates from the providers
        // enabled below.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // 0 is the starting value, and onNoFix writes -1, so a final 0 means neither callback ran.
        int[] source = {0};
        new LocationFixer(false, true).requestLocation(context, new LocationFixer.LocationCallback() {
            @Override
            public void onLocation(double lat, double lon, float acc, long time, int from, boolean staleLocation, int isMock) {
                source[0] = from;
            }

            @Override
            public void onNoFix() {
                source[0] = -1;
            }
        });

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45);
        fix.setLongitude(4);
        shadowOf(locationManager).simulateLocation(fix);
        // simulateLocation queues the delivery on the main looper, and idle() runs it so the
        // callback has fired before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, source[0]);
    }
}
