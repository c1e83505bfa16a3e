/*
 * Tests the usage-access and overlay guides. One test follows a boost from home without usage
 * access through the guide dialog, the settings page, the hint shown over it, and back into the
 * scan. The other pins what isPermissionNeeded returns for each permission state. setUsageAccess
 * flips the usage-stats app op for this app, and each test starts from reset caches.
 */
package com.zennora.scan.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sellanex.app.R;
import com.zennora.scan.module.boost.BoostScanAnimatorActivity;
import com.zennora.scan.permission.overlay.OverlayPermissionGuide;
import com.zennora.scan.permission.usagestats.UsageStatsPermissionGuide;
import com.zennora.scan.permission.usagestats.UsageStatsPermissionHintActivity;

import app.settings2.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import testutil.AppDriver;
import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Sets the usage-stats app op for this app's uid and package to the given mode.
     */
    private static void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), mode);
    }

    @Before
    public void reset() {
        StaticCaches.resetApp();
    }

    @Test
    public void withoutUsageAccessTheBoosterGuidesToItsSettingsAndBoostsOnReturn() {
        AppSettings.setTermsAgreed(true);
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        driver.launch();
        Activity home = driver.run(8000);

        home.findViewById(R.id.buttonBoost).performClick();
        // Without access, the boost tap shows the guide as a dialog instead of opening the scan.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // The OK button is found by position, as the second child of the page two levels above the
        // header image.
        LinearLayout page = (LinearLayout) guide.findViewById(R.id.header_image).getParent().getParent();
        Button ok = (Button) page.getChildAt(1);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();

        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        // The settings page is opened for a result under request code 101.
        assertEquals(101, settings.requestCode);
        // The settings page covers home: the hint that points at this app opens over it and
        // closes by itself.
        driver.stopCurrent();
        Activity hint = driver.run(0);
        assertTrue(hint instanceof UsageStatsPermissionHintActivity);
        assertTrue(AppDriver.visibleTexts(hint).contains(hint.getString(R.string.app_name)));
        // After 5 s of clock the hint has finished by itself.
        driver.run(5000);
        assertTrue(hint.isFinishing());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Access is granted before the settings result comes back to home, which then goes on to
        // the scan.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        driver.run(0);
        assertTrue(driver.current() instanceof BoostScanAnimatorActivity);
    }

    @Test
    public void theGuidesReportTheirPermissionAsGranted() {
        // For both guides, isPermissionNeeded returns true when the permission is granted and
        // false when it is not.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertTrue(UsageStatsPermissionGuide.isPermissionNeeded());
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        assertFalse(UsageStatsPermissionGuide.isPermissionNeeded());

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(OverlayPermissionGuide.isPermissionNeeded());
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(OverlayPermissionGuide.isPermissionNeeded());
    }
}
