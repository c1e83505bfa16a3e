/*
 * Covers the screens reached from home, together with the push message service: notifications and
 * their NtA history list, split tunnelling, the IP lookup, both server lists, and the more-apps
 * lists. Each test stages data directly in the stores, taps through the screens AppDriver brings
 * up, and checks both the views and what was stored. RecyclerViews are measured and laid out by
 * hand before any row is looked up, because findViewHolderForAdapterPosition returns only rows
 * that have been laid out.
 */
package com.sellanex.app.uis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.sellanex.app.R;
import com.sellanex.app.fb.FBMessageService;
import com.sun.net.httpserver.HttpServer;

import app.model2.AppSelectionStore;
import app.model2.HistoryStore;
import app.model2.RankedServer;
import app.model2.RankedServerStore;
import app.settings2.AppSettings;
import app.settings2.StorageSettings;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testutil.AppDriver;
import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public final AppDriver driver = new AppDriver();
    private Activity home;

    @Before
    public void openHome() {
        StaticCaches.resetApp();
        home = driver.openHome();
    }


    @Test
    public void aPushMessageIsNotifiedAndListedAndCanBeDeleted() {
        // The service is created and fed two data messages directly, with no messaging connection
        // involved.
        FBMessageService service = Robolectric.buildService(FBMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "Hello")
                .addData("body", "New servers").build());
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("title", "Update")
                .addData("body", "Get it [GOOGLE]").build());
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Notification store = null;
        // The Update notification is picked by title, so the test does not depend on the manager's
        // order.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Update".contentEquals(shadowOf(notification).getContentTitle())) {
                store = notification;
            }
        }
        assertEquals("Get it ", shadowOf(store).getContentText().toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(store.contentIntent).getSavedIntent().getAction());

        NtA.start(home);
        Activity list = driver.run(100);
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // A 1000 by 2000 layout gives the list room to bind its first rows, so their view holders
        // exist.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Position 0 is the newer message, Update. Deleting it leaves Hello first in HistoryStore,
        // so the list is newest first and deletes from the store.
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonDelete).performClick();
        assertEquals("Hello", HistoryStore.getEntries().get(0).getTitle());
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    @Test
    public void splitTunnelingKeepsTheUncheckedAppsOutOfTheVpn() {
        // A fake installed app that requests INTERNET. It is the one entry the screen is expected
        // to list.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.requestedPermissions = new String[]{"android.permission.INTERNET"};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        shadowOf(home.getPackageManager()).installPackage(browser);

        home.findViewById(R.id.buttonSplitTunnel).performClick();
        Activity tunnel = driver.run(100);
        assertTrue(tunnel instanceof SplitTunnelActivity);
        RecyclerView recycler = tunnel.findViewById(R.id.recyclerView);
        // The app list loads asynchronously, so the test polls for up to 5000 ms until it holds
        // the single app.
        AppDriver.await(5000, () -> recycler.getAdapter().getItemCount() == 1);
        assertEquals(String.format(tunnel.getString(R.string.n_app_using_vpn), 1),
                ((TextView) tunnel.findViewById(R.id.app_header_title)).getText().toString());

        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        // The tap unchecks the only listed app, leaving no app on the VPN.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        tunnel.onBackPressed();
        // With no app left on the VPN the screen asks for one and saves nothing.
        assertTrue(AppSelectionStore.getPackageSet(tunnel) == null);
        // The stored set holds the apps kept out of the VPN. With the browser checked again it is
        // empty, unlike the null left by the refused save.
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        tunnel.onBackPressed();
        assertEquals(Collections.emptySet(), AppSelectionStore.getPackageSet(tunnel));

        // Back before the list has loaded keeps the stored choice.
        AppSelectionStore.setPackageSet(tunnel, Collections.singleton(browser.packageName));
        // A second instance built directly. Back is pressed while its app list is still loading.
        SplitTunnelActivity early = Robolectric.buildActivity(SplitTunnelActivity.class).create().get();
        early.onBackPressed();
        RecyclerView earlyList = early.findViewById(R.id.recyclerView);
        AppDriver.await(5000, () -> earlyList.getAdapter().getItemCount() == 1);
        // The early back wrote nothing, so the set stored just before is still there.
        assertEquals(Collections.singleton(browser.packageName), AppSelectionStore.getPackageSet(tunnel));
    }

    @Test
    public void whatIsMyIpShowsTheLookupOfTheConfiguredEndpoint() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the endpoint
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", exchange -> {
            byte[] body = ("{\"query\":\"203.0.113.7\",\"city\":\"Lyon\",\"country\":\"France\","
                    + "\"continent\":\"Europe\",\"lat\":\"45.7\",\"lon\":\"4.8\"}").getBytes(StandardCharsets.UTF_8);
            // The declared length must match the bytes written, or the response is left
            // incomplete.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The lookup URL comes from StorageSettings. Pointing it at this server makes the
            // shown fields predictable.
            StorageSettings.setGeoIpEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/json");
            home.findViewById(R.id.buttonWhatIsMyIp).performClick();
            Activity lookup = driver.run(100);
            TextView city = lookup.findViewById(R.id.textCity);
            // The lookup is asynchronous. The test waits until the city text arrives before
            // reading the other fields.
            AppDriver.await(5000, () -> "Lyon".contentEquals(city.getText()));
            assertEquals("203.0.113.7", ((TextView) lookup.findViewById(R.id.textIP3)).getText().toString());
            assertEquals("France", ((TextView) lookup.findViewById(R.id.textCountry)).getText().toString());
        } finally {
            // Stopped in finally, so a failing assert does not leave the server listening.
            server.stop(0);
        }
    }

    @Test
    public void aServerPickedInTheListShowsOnHomeAndIsTheOneConnectUses() {
        for (int id = 1; id <= 2; id++) {
            ss.data.LatencyResult server = new ss.data.LatencyResult();
            server.setName(id == 1 ? "Paris" : "Tokyo");
            server.setAddress("client");
            server.setCode(id);
            server.setPing(id == 1 ? 10 : 90);
            server.setEnabled(true);
            app.settings2.CacheEvictor.saveItem(server);
        }
        // Marking data version 1 as fetched keeps the saved servers through home's sync, as in
        // ConnectTest.
        StorageSettings.setFetchedVersion(app.model.StorageScope.DATA, 1);
        home.findViewById(R.id.layoutServer).performClick();
        Activity list = driver.run(500);
        assertTrue(list instanceof SvA);
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        assertEquals(2, recycler.getAdapter().getItemCount());
        // Position 1 holds Tokyo. Picking it finishes the list and updates both the home label and
        // LatencyTester's current server.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        driver.run(100);
        assertTrue(list.isFinishing());
        assertEquals("Tokyo", ((TextView) home.findViewById(R.id.textServerName)).getText().toString());
        assertEquals("Tokyo", ss.latency.LatencyTester.getCurrentServer().getName());
    }

    @Test
    public void inAnotherConnectionModeTheServerListPickShowsOnHomeAndIsTheOneConnectUses() {
        for (int id = 81; id <= 83; id++) {
            ss.data.LatencyResult server = new ss.data.LatencyResult();
            server.setName(id == 81 ? "Oslo" : id == 82 ? "Tromso" : "Bodo");
            server.setAddress("client " + id);
            server.setCode(id);
            server.setPing(id == 82 ? 10 : 50);
            server.setEnabled(true);
            app.settings2.CacheEvictor.saveItem(server);
        }
        StorageSettings.setFetchedVersion(app.model.StorageScope.DATA, 1);
        // In connection mode 1 the server row opens ServerListActivity2 instead of SvA. That list
        // follows the ids stored with setStringList.
        app.model2.SessionStore.setConnectionMode(1);
        StorageSettings.setStringList(new ArrayList<>(java.util.Arrays.asList("81", "82", "83")));
        home.findViewById(R.id.layoutServer).performClick();
        Activity list = driver.run(500);
        assertTrue(list instanceof ServerListActivity2);
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        // Position 2 is id 83, Bodo, in the order of the stored id list, even though Tromso has
        // the lowest ping.
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        driver.run(100);
        // In this mode the pick is stored as the selected server id string.
        assertEquals("83", AppSettings.getSelectedServerId());
        assertEquals("Bodo", ((TextView) home.findViewById(R.id.textServerName)).getText().toString());
        home.findViewById(R.id.buttonConnect).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent launch = shadowOf(home.getApplication()).peekNextStartedActivity();
        assertEquals(de.blinkt.openvpn.LaunchVPN.class.getName(), launch.getComponent().getClassName());
        assertEquals("Bodo", launch.getStringExtra(app.strings.StringTable.lookup(-8157267736922L)));
        // The launch carries Bodo's name and config text, so the engine gets the pick.
        assertEquals("client 83", launch.getStringExtra(app.strings.StringTable.lookup(-8320476494170L)));
    }

    @Test
    public void moreAppsListsAppsAndGamesApart() {
        ArrayList<RankedServer> entries = new ArrayList<>();
        // The last argument splits the entries. Notes and Mail, with 0, go to the apps list,
        // giving 2 rows. Chess, with 1, goes to the games list, giving 1.
        entries.add(new RankedServer(1, "Notes", "", "", "market://details?id=org.example.notes", 1, 0));
        entries.add(new RankedServer(2, "Chess", "", "", "market://details?id=org.example.chess", 1, 1));
        entries.add(new RankedServer(3, "Mail", "", "", "", 2, 0));
        RankedServerStore.saveServers(entries);
        home.findViewById(R.id.buttonMoreApps).performClick();
        Activity more = driver.run(100);
        assertEquals(2, ((RecyclerView) more.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) more.findViewById(R.id.recyclerView1)).getAdapter().getItemCount());
        for (int id : new int[]{R.id.recyclerView, R.id.recyclerView1}) {
            // Each tab is selected before its list is laid out. Tapping the first row then starts
            // an intent whose data is that entry's link.
            more.findViewById(id == R.id.recyclerView ? R.id.liAppsTab : R.id.liGamesTab).performClick();
            RecyclerView recycler = more.findViewById(id);
            recycler.measure(0, 0);
            recycler.layout(0, 0, 1000, 2000);
            recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
            assertEquals(id == R.id.recyclerView ? "market://details?id=org.example.notes" : "market://details?id=org.example.chess",
                    shadowOf(more).getNextStartedActivity().getDataString());
        }
    }
}
