/*
 * Drives the booster end to end: each test resets static state, opens home, taps the boost button
 * and advances the driver's clock to see which screen follows. The static helpers install and used
 * fake an installed package and a recent resume of it, and other test classes reuse them to seed
 * the app list. The tests cover three cases: the scan handing over to the boost screen and then to
 * the result, a scan torn down before its timer fires, and a recent boost sending the scan
 * straight to the result.
 */
package com.zennora.scan.module.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.sellanex.app.R;
import com.zennora.scan.util.ForegroundTracker;

import app.ui.connected.ConnectedAppsManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testutil.AppDriver;
import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class BoostTest {
    /**
     * Driver used by every test to open screens and advance time.
     */
    @Rule
    public final AppDriver driver = new AppDriver();
    private Activity home;

    @Before
    public void openHome() {
        // Cached static state is cleared before home opens, so no test sees what an earlier one
        // left behind.
        StaticCaches.resetApp();
        home = driver.openHome();
    }

    /**
     * Registers a package with the shadow package manager: the label is the package name, flags
     * sets bits such as FLAG_SYSTEM, and permissions become its requested permissions.
     */
    public static void install(String packageName, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = packageName;
        info.requestedPermissions = permissions;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void used(String packageName) {
        UsageStatsManager manager = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        // One ACTIVITY_RESUMED event a second in the past puts the package among the recent usage
        // events.
        shadowOf(manager).addEvent(packageName, System.currentTimeMillis() - 1000, UsageEvents.Event.ACTIVITY_RESUMED);
    }


    @Test
    public void boosterClosesTheCheckedNetworkAppsThroughSettingsAndShowsTheResult() {
        install("com.example.chat", 0, "android.permission.INTERNET");
        used("com.example.chat");
        // No unlock since the start: the scan loads the apps using the network. With animations
        // off the scan's steps come as the driver runs the clock.
        android.animation.ValueAnimator.setDurationScale(0);
        home.findViewById(R.id.buttonBoost).performClick();
        // run(0) lets the scan open, and run(500) passes the moment its timer starts the
        // animation.
        driver.run(0);
        driver.run(500);
        // The app list fills outside the driver's clock, so the test waits up to 5000 ms for the
        // connected list to hold something.
        AppDriver.await(5000, () -> !ConnectedAppsManager.getInstance().connectedApps.isEmpty());
        // The scan screen hands over to the boost screen after 3 s.
        Activity boost = driver.run(3000);
        assertTrue(boost instanceof BoostActivity);
        ListView list = boost.findViewById(R.id.boost_app_list);
        // One row, since com.example.chat is the only package installed and used.
        assertEquals(1, list.getAdapter().getCount());

        boost.findViewById(R.id.boost_button).performClick();
        // The boost button opens the system details page of the checked app for a result, with a
        // package: URI naming it.
        Intent settings = shadowOf(boost).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.chat", settings.getDataString());
        // A cancelled result, as when the user backs out of the details page, still moves the flow
        // on.
        shadowOf(boost).receiveResult(settings, Activity.RESULT_CANCELED, null);

        Activity result = driver.run(12000);
        assertTrue(result instanceof BoostResultActivity);
        // check_now is filled with "1", the one app in the list.
        assertTrue(AppDriver.visibleTexts(result).contains(result.getString(R.string.check_now, "1")));
        assertTrue(boost.isFinishing());
    }

    @Test
    public void leavingTheScanAtOnceLeavesNoAnimationRunning() throws Exception {
        ActivityController<BoostScanAnimatorActivity> scan = Robolectric.buildActivity(BoostScanAnimatorActivity.class).setup();
        scan.pause().stop().destroy();
        // The scan's timer would start the animation 500 ms after the screen opened.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        // translateAnimator is private, so it is read by reflection; null means the animation
        // never started.
        java.lang.reflect.Field animator = BoostScanAnimatorActivity.class.getDeclaredField("translateAnimator");
        animator.setAccessible(true);
        assertNull(animator.get(scan.get()));
    }

    @Test
    public void withinAMinuteOfABoostTheScanEndsOnTheResultWithoutTheBoostScreen() {
        install("com.example.chat", 0, "android.permission.INTERNET");
        used("com.example.chat");
        // Here the unlock loads the connected apps before the scan opens.
        ForegroundTracker.getInstance().handleUserPresent();
        AppDriver.await(5000, () -> !ConnectedAppsManager.getInstance().connectedApps.isEmpty());
        // Records a boost time now, so the boost counts as recent when the scan runs.
        BoostPrefs.recordBoostTime();

        home.findViewById(R.id.buttonBoost).performClick();
        driver.run(0);
        // Five seconds of clock after the tap must end on the result screen, and the test asserts
        // that screen directly.
        Activity result = driver.run(5000);
        assertTrue(result instanceof BoostResultActivity);
        assertTrue(AppDriver.visibleTexts(result).contains(result.getString(R.string.boost_completed)));
    }
}
