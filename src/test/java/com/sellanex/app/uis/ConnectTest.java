/*
 * Drives the connect and disconnect flow on the HmA screen that AppDriver opens. The driver's
 * run(ms) lets time pass and returns an activity. saveServer stores one enabled server through
 * CacheEvictor and marks data version 1 as fetched, so home's sync keeps it. Tests then tap
 * Connect and check the intent sent to LaunchVPN, the status texts, VpnStatus, the disconnect
 * confirmation, and the ad flags read from PresetServers. Each test starts from
 * StaticCaches.resetApp.
 */
package com.sellanex.app.uis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellanex.app.R;

import ads.cache.AdManager;
import app.model.StorageScope;
import app.model2.PresetServers;
import app.model2.ServerProfile;
import app.settings2.CacheEvictor;
import app.settings2.StorageSettings;
import app.strings.StringTable;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.VpnStatus;
import ss.data.LatencyResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.AppDriver;
import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * A JUnit rule field must be public, and each test gets its own driver.
     */
    @Rule
    public final AppDriver driver = new AppDriver();
    private Activity home;

    @Before
    public void openHome() {
        StaticCaches.resetApp();
        home = driver.openHome();
        assertTrue(home instanceof HmA);
    }

    private static void saveServer() {
        LatencyResult server = new LatencyResult();
        server.setName("Frankfurt");
        server.setCountry("Germany");
        // The address is a multi-line config text. It and the 1194 timeout are expected verbatim
        // in the launch extras.
        server.setAddress("client\nremote vpn.example 1194");
        server.setTimeout(1194);
        server.setCode(7);
        server.setEnabled(true);
        CacheEvictor.saveItem(server);
        // Servers up to version 1 were fetched, so a sync keeps them.
        StorageSettings.setFetchedVersion(StorageScope.DATA, 1);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void connect() {
        saveServer();
        home.findViewById(R.id.buttonConnect).performClick();
        // Two steps of time let the launch and the connection complete before the state is
        // checked.
        driver.run(500);
        driver.run(2000);
        assertTrue(VpnStatus.isConnected());
    }

    @Test
    public void connectLaunchesTheEngineWithTheServerAndHomeShowsItConnected() {
        ViewGroup banner = home.findViewById(R.id.banner);
        View bannerAd = banner.getChildAt(0);
        saveServer();
        home.findViewById(R.id.buttonConnect).performClick();
        // Idling runs the click's posted work, so the LaunchVPN intent has been started before it
        // is peeked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        // Each extra is read under a StringTable key and carries one field of the saved server:
        // name, config text, country, and the 1194 timeout as an int.
        assertEquals("Frankfurt", launch.getStringExtra(StringTable.lookup(-8157267736922L)));
        assertEquals("client\nremote vpn.example 1194", launch.getStringExtra(StringTable.lookup(-8320476494170L)));
        assertEquals("Germany", launch.getStringExtra(StringTable.lookup(-8372016101722L)));
        assertEquals(1194, launch.getIntExtra(StringTable.lookup(-8414965774682L), 0));

        driver.run(500);
        driver.run(700);
        // 1200 ms after the click the status shows starting. Another 3000 ms reaches connected.
        assertEquals(home.getString(R.string.string_starting), text(R.id.textStatus));
        driver.run(3000);
        assertEquals(home.getString(R.string.string_connected), text(R.id.textStatus));
        assertEquals(home.getString(R.string.string_disconnect), text(R.id.buttonConnect));
        assertEquals("Frankfurt", text(R.id.textServerName));
        assertEquals(View.VISIBLE, home.findViewById(R.id.textTime).getVisibility());
        // Only a few seconds have passed since connecting, so the timer reads between one and nine
        // seconds.
        assertTrue(text(R.id.textTime).matches("00:00:0[1-9]"));
        // The banner is reloaded in a new ad view: the old one was destroyed.
        assertEquals(1, banner.getChildCount());
        assertNotSame(bannerAd, banner.getChildAt(0));
    }

    @Test
    public void connectWithTheConnectAdOnWaitsForTheAdStillLoading() {
        ArrayList<ServerProfile> flags = new ArrayList<>();
        // The preset named ad_flag_20_1 is what turns on the connect ad in this test.
        // interstitial20 is the ad whose load is still pending.
        flags.add(new ServerProfile("ad_flag_20_1", "1", 3));
        PresetServers.saveServers(flags);
        // Home preloads the connect ad; the load has not ended when Connect is tapped.
        AdManager.interstitial20.requestAd();
        saveServer();
        String status = text(R.id.textStatus);
        home.findViewById(R.id.buttonConnect).performClick();
        // The click leaves the status text unchanged, because connecting waits for the ad load to
        // end.
        assertEquals(status, text(R.id.textStatus));
        driver.run(500);
        driver.run(2000);
        // Once the load has settled, the connection still goes ahead.
        assertTrue(VpnStatus.isConnected());
    }

    @Test
    public void disconnectConfirmedStopsTheEngineAndHomeShowsDisconnected() {
        connect();
        home.findViewById(R.id.buttonConnect).performClick();
        // Tapping the button while connected opens a DsA confirmation instead of disconnecting at
        // once.
        Activity confirm = driver.run(100);
        assertTrue(confirm instanceof DsA);
        confirm.findViewById(R.id.buttonOK).performClick();
        driver.run(1000);
        // Confirming finishes the confirmation, stops the VPN, and turns the button back to the
        // connect label.
        assertTrue(confirm.isFinishing());
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(home.getString(R.string.string_connect), text(R.id.buttonConnect));
    }

    @Test
    public void disconnectDeclinedKeepsTheConnection() {
        connect();
        home.findViewById(R.id.buttonConnect).performClick();
        Activity confirm = driver.run(100);
        // buttonNo closes the confirmation without touching the connection.
        confirm.findViewById(R.id.buttonNo).performClick();
        driver.run(1000);
        assertTrue(confirm.isFinishing());
        assertTrue(VpnStatus.isConnected());
        assertEquals(home.getString(R.string.string_disconnect), text(R.id.buttonConnect));
    }

    @Test
    public void connectWithNoServerShowsTheLoadingToastAndStaysDisconnected() {
        // No server was saved, so the click only shows the loading toast and starts no activity.
        home.findViewById(R.id.buttonConnect).performClick();
        driver.run(500);
        assertEquals(home.getString(R.string.message_loading_server), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(home.getString(R.string.string_connect), text(R.id.buttonConnect));
    }

    @Test
    public void openingHomeSyncsTheServersWithoutConnecting() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firestore/servers");
        dir.mkdirs();
        // Version 4 and mode -1 are read directly. The two StringTable-keyed fields carry a
        // payload text that does not parse.
        String document = "{\"version\": 4, \"mode\": -1, \"" + StringTable.lookup(-4167243118938L) + "\": 5, \""
                + StringTable.lookup(-4175833053530L) + "\": \"payload\"}";
        Files.write(new File(dir, "s1.json").toPath(), document.getBytes(StandardCharsets.UTF_8));
        // Opening HmA again runs the sync. The fetched version moving to 4 shows that the document
        // was taken, and no VPN is started.
        driver.open(new Intent(home, HmA.class));
        driver.run(500);
        assertEquals(4, StorageSettings.getFetchedVersion(StorageScope.DATA));
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void backFinishesHomeUnlessTheBackAdFlagAsksForOneAdFirst() {
        ArrayList<ServerProfile> flags = new ArrayList<>();
        // With ad_flag_9_6 saved, the first back press goes to the ad step and does not finish.
        // The second press does.
        flags.add(new ServerProfile("ad_flag_9_6", "1", 3));
        PresetServers.saveServers(flags);
        home.onBackPressed();
        driver.run(100);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
