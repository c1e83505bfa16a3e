/*
 * Checks the parts of the Wi-Fi check one at a time, without going through home. The tests cover
 * the result card chosen from the list of flagged checks, the encryption check against saved
 * network configurations, a row's colour once it settles, and the per-network store of detect
 * times. Result screens are built straight from an intent, and networks are faked through the
 * Wi-Fi shadows.
 */
package com.zennora.scan.module.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.sellanex.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class DetectTest {
    private Context context;

    @Before
    public void setUp() {
        StaticCaches.resetApp();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the result screen as the check would open it: key_data carries the string ids of the
     * flagged checks in order, and from_type marks it as opened from home.
     */
    private DetectResultActivity resultFor(Integer... flagged) {
        Intent intent = new Intent(context, DetectResultActivity.class)
                .putExtra("key_data", new ArrayList<>(Arrays.asList(flagged))).putExtra("from_type", "home");
        return Robolectric.buildActivity(DetectResultActivity.class, intent).setup().get();
    }

    private static String title(DetectResultActivity activity) {
        return ((TextView) activity.findViewById(R.id.result_title)).getText().toString();
    }

    @Test
    public void theCardIsChosenByTheFirstFlaggedCheck() {
        // With no flagged check the success card shows.
        DetectResultActivity safe = resultFor();
        assertEquals(safe.getString(R.string.detect_success), title(safe));
        // With two checks flagged, the first one, wifi_encrypted, decides the card, so it reads
        // unencrypted rather than network unavailable.
        DetectResultActivity open = resultFor(R.string.wifi_encrypted, R.string.network_connection);
        assertEquals(open.getString(R.string.wifi_unencrypted), title(open));
        assertEquals(open.getString(R.string.wifi_unencrypted_description),
                ((TextView) open.findViewById(R.id.result_description)).getText().toString());
        DetectResultActivity offline = resultFor(R.string.network_connection);
        assertEquals(offline.getString(R.string.network_unavailable), title(offline));
    }

    /** Joins the device to a saved network with the given key management and WEP key. */
    private void joinNetwork(int keyManagement, String wepKey) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        // A saved configuration keeps its SSID in quotes, while the connection info holds the bare
        // name; the network id returned by addNetwork ties the connection to this configuration.
        config.SSID = "\"Cafe\"";
        config.allowedKeyManagement.set(keyManagement);
        // wepKeys[0] stays null unless a WEP key is given, and only one key-management bit is set.
        config.wepKeys[0] = wepKey;
        int id = wifi.addNetwork(config);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setNetworkId(id);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static boolean flagsEncryption() {
        // A fresh row runs the encryption check alone.
        ScanItemView row = new ScanItemView(RuntimeEnvironment.getApplication(), null);
        ArrayList<Integer> flagged = new ArrayList<>();
        row.checkItem(R.string.wifi_encrypted, flagged);
        // The row's problem flag must match the list: flagged means the list is exactly the
        // check's id, and not flagged means it is anything else.
        assertEquals(row.problem, flagged.equals(Collections.singletonList(R.string.wifi_encrypted)));
        return row.problem;
    }

    @Test
    public void onlyAnOpenWifiIsFlaggedAsUnencrypted() {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi off, a WPA key, and NONE with a WEP key all pass; only NONE without any key is
        // flagged.
        assertFalse(flagsEncryption());
        joinNetwork(WifiConfiguration.KeyMgmt.WPA_PSK, null);
        assertFalse(flagsEncryption());
        joinNetwork(WifiConfiguration.KeyMgmt.NONE, "\"secret\"");
        assertFalse(flagsEncryption());
        joinNetwork(WifiConfiguration.KeyMgmt.NONE, null);
        assertTrue(flagsEncryption());
    }

    @Test
    public void aSettledRowTakesItsResultColour() {
        ScanItemView row = new ScanItemView(context, null);
        row.problem = true;
        // animateIn with true and a colour listener leaves the text in its result colour, which
        // differs between a row with a problem and one without.
        row.animateIn(true, new ItemColorStartListener(row));
        assertEquals(0xFFFCD94B, row.getCurrentTextColor());
        row.problem = false;
        row.animateIn(true, new ItemColorStartListener(row));
        assertEquals(0xFFFFFFFF, row.getCurrentTextColor());
    }

    @Test
    public void eachNetworkKeepsOneDetectTime() throws Exception {
        // prefs is a private static field, read by reflection to inspect the stored set.
        Field field = DetectTimeStore.class.getDeclaredField("prefs");
        field.setAccessible(true);
        // Names that share a prefix or contain the comma separator must each keep their own entry.
        // Recording Home twice keeps one entry and the empty name adds none, so three entries
        // remain.
        DetectTimeStore.recordTime("HomeOffice");
        DetectTimeStore.recordTime("Home,Office");
        DetectTimeStore.recordTime("Home");
        DetectTimeStore.recordTime("Home");
        DetectTimeStore.recordTime("");
        Set<String> times = ((SharedPreferences) field.get(null)).getStringSet("WIFI_DETECT_TIME_DATA", null);
        // Each entry begins with its name and a comma, so each of these prefixes matches exactly
        // one network.
        assertEquals(1, times.stream().filter(t -> t.startsWith("HomeOffice,")).count());
        assertEquals(1, times.stream().filter(t -> t.startsWith("Home,Office,")).count());
        assertEquals(3, times.size());
    }
}
