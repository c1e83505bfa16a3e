/*
 * Covers the reminder popups that appear after an unlock or a Wi-Fi connection while no screen of
 * the app is open. The cases are the boost reminder listing network apps, its variant without
 * usage access, the Wi-Fi reminder, and home being up so that nothing appears. Each test triggers
 * the flow through ForegroundTracker.handleUserPresent or a network broadcast, then advances the
 * driver's clock and checks which activity is in front. Some tests clear the app.popup.PopupPrefs
 * preferences so that a second popup is not held back by the spacing between popups.
 */
package com.zennora.scan.module.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.widget.GridView;

import com.sellanex.app.R;
import com.zennora.scan.module.boost.BoostResultActivity;
import com.zennora.scan.module.boost.BoostScanAnimatorActivity;
import com.zennora.scan.module.boost.BoostTest;
import com.zennora.scan.service.AsyncJobService;
import com.zennora.scan.util.BackgroundThread;
import com.zennora.scan.util.ForegroundTracker;
import com.zennora.scan.util.SystemUtils;

import app.ui.connected.ConnectedAppsManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import testutil.AppDriver;
import testutil.StaticCaches;

/** The popups the app shows over other apps: the app itself is not on screen. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    @Before
    public void reset() {
        StaticCaches.resetApp();
    }

    /**
     * Installs count packages named com.example.app0 upward, each requesting INTERNET and each
     * with a recent resume event.
     */
    private static void networkApps(int count) {
        for (int i = 0; i < count; i++) {
            BoostTest.install("com.example.app" + i, 0, "android.permission.INTERNET");
            BoostTest.used("com.example.app" + i);
        }
    }

    @Test
    public void onUnlockTheAppsUsingTheNetworkAreShownAndBoostNowOpensTheScan() {
        networkApps(5);
        ForegroundTracker.getInstance().handleUserPresent();
        // Waits until all five apps are loaded before running the clock to the popup.
        AppDriver.await(5000, () -> ConnectedAppsManager.getInstance().connectedApps.size() == 5);
        Activity popup = driver.run(5000);
        assertTrue(popup instanceof BoostReminderActivity);
        assertTrue(AppDriver.visibleTexts(popup).contains(popup.getString(R.string.boost_reminder_text)));
        // Five apps are loaded, but the grid shows four of them.
        assertEquals(4, ((GridView) popup.findViewById(R.id.grid_view)).getAdapter().getCount());
        popup.findViewById(R.id.boost_now).performClick();
        // Boost now starts the scan directly and closes the popup.
        assertEquals(BoostScanAnimatorActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    /**
     * Takes away usage access by setting the usage-stats app op to ignored for this app's uid and
     * package.
     */
    private static void withoutUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    @Test
    public void withoutUsageAccessTheReminderAsksForItAndThenWaitsSixHours() {
        withoutUsageAccess();
        ForegroundTracker.getInstance().handleUserPresent();
        // Without usage access the popup comes within 3 s of the unlock and shows the
        // no-permission text.
        Activity popup = driver.run(3000);
        assertTrue(popup instanceof BoostReminderActivity);
        assertTrue(AppDriver.visibleTexts(popup).contains(popup.getString(R.string.boost_reminder_no_permission)));

        popup.findViewById(R.id.close).performClick();
        assertTrue(popup.isFinishing());
        // Past the 10 s between two popups, the 6 h between two reminders still holds.
        StaticCaches.clearPrefs(StaticCaches.named("app.popup.PopupPrefs"));
        ForegroundTracker.getInstance().handleUserPresent();
        // The driver still returns the closed popup, so the second unlock opened no new reminder.
        assertTrue(driver.run(6000) == popup);
    }

    @Test
    public void boostNowWhereNoScreenOfTheAppOpenedEndsOnTheResult() {
        // The process was started by the system: the splash never ran, so no ad is set up.
        withoutUsageAccess();
        ForegroundTracker.getInstance().handleUserPresent();
        Activity popup = driver.run(3000);
        popup.findViewById(R.id.boost_now).performClick();
        driver.run(0);
        // With no app to boost, the scan opens the result after 3 s and 2 s more.
        Activity result = driver.run(5000);
        assertTrue(result instanceof BoostResultActivity);
        assertTrue(AppDriver.visibleTexts(result).contains(result.getString(R.string.boost_completed)));
    }

    @Test
    public void aWifiConnectionIsRemindedWithItsNameAndTheReminderClosesOnRequest() throws InterruptedException {
        // On unlock, with no screen of the app started, the tracker switches the Wi-Fi receiver on.
        ForegroundTracker.getInstance().handleUserPresent();
        // The latch is posted to the same background handler 1 s ahead, and the main looper is
        // moved on 1 s. Once it counts down, work the tracker queued earlier on that handler has
        // had its turn, and the receiver's enabled state can be checked.
        CountDownLatch toggled = new CountDownLatch(1);
        BackgroundThread.ThreadHolder.instance.postDelayed(toggled::countDown, 1000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertTrue(toggled.await(5, TimeUnit.SECONDS));
        assertTrue(SystemUtils.isComponentEnabled(new ComponentName(RuntimeEnvironment.getApplication(), WifiStateChangeMonitor.class)));

        // A connected Wi-Fi NetworkInfo, a BSSID and a WifiInfo named Home make up the broadcast.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        WifiInfo wifi = new WifiInfo.Builder().setSsid("Home".getBytes(StandardCharsets.UTF_8)).build();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected)
                .putExtra(WifiManager.EXTRA_BSSID, "02:00:00:00:00:01")
                .putExtra(WifiManager.EXTRA_WIFI_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The broadcast leaves job 1000 pending instead of showing the popup at once.
        assertNotNull(jobs.getPendingJob(1000));

        // The job system runs the queued work.
        AsyncJobService service = Robolectric.buildService(AsyncJobService.class).create().get();
        // onHandleWork is called by hand with the Wi-Fi-connected action and the network name.
        service.onHandleWork(new Intent("action_wifi_connected").putExtra("key_wifi_name", "Home"));
        Activity popup = driver.run(0);
        assertTrue(popup instanceof WifiReminderActivity);
        // The title is formatted with the network name.
        assertTrue(AppDriver.visibleTexts(popup).contains(popup.getString(R.string.wifi_reminder_title, "Home")));

        // The close action reaches the popup through the main looper, so the looper is idled
        // before checking.
        WifiReminderActivity.sendCloseAction();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.isFinishing());

        // Another showing closes with its close icon.
        StaticCaches.clearPrefs(StaticCaches.named("app.popup.PopupPrefs"));
        service.onHandleWork(new Intent("action_wifi_connected").putExtra("key_wifi_name", "Home"));
        Activity again = driver.run(0);
        // The second popup stays open until its close icon is tapped.
        assertFalse(again.isFinishing());
        again.findViewById(R.id.close).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void noReminderShowsOverTheAppItself() {
        app.settings2.AppSettings.setTermsAgreed(true);
        driver.launch();
        Activity home = driver.run(8000);
        networkApps(5);
        ForegroundTracker.getInstance().handleUserPresent();
        AppDriver.await(5000, () -> ConnectedAppsManager.getInstance().connectedApps.size() == 5);
        // Home is in front after the launch, and the same five apps and unlock that bring up the
        // popup elsewhere leave home in front here.
        assertTrue(driver.run(5000) == home);
    }
}
