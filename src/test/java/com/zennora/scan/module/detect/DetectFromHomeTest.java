/*
 * Runs the Wi-Fi check from home the way a user would. The test launches past the terms, taps
 * detect, and waits for the connection row to be flagged. It then lets the rows play out until the
 * result screen shows the unavailable-network card.
 */
package com.zennora.scan.module.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.sellanex.app.R;

import app.settings2.AppSettings;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppDriver;
import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class DetectFromHomeTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Home's Wi-Fi check runs its rows under the looper; the DNS probe of www.google.com finds no
     * name here (the tests resolve from src/test/hosts only), so the connection row is flagged and
     * the result screen shows the "network unavailable" card.
     */
    @Test
    public void theWifiCheckFromHomeFlagsAnUnreachableNetwork() {
        StaticCaches.resetApp();
        // Terms are agreed before launching, and after 8 s of clock the driver is expected to be
        // on home.
        AppSettings.setTermsAgreed(true);
        driver.launch();
        Activity home = driver.run(8000);
        home.findViewById(R.id.buttonDetect).performClick();
        Activity detect = driver.run(100);
        assertTrue(detect instanceof DetectActivity);

        // The rows sit in the first child of detect_text, with the connection row first among
        // them.
        ViewGroup rows = (ViewGroup) ((ViewGroup) detect.findViewById(R.id.detect_text)).getChildAt(0);
        ScanItemView connection = (ScanItemView) rows.getChildAt(0);
        assertEquals(detect.getString(R.string.network_connection), connection.getText().toString());
        // The probe's answer does not follow the looper's clock. Each pass idles the main looper
        // and sleeps 20 ms of real time until the row's problem flag is set, and the test fails
        // once 5 s of uptime have gone by.
        long end = SystemClock.uptimeMillis() + 5000;
        while (!connection.problem) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no probe result", SystemClock.uptimeMillis() < end);
            SystemClock.sleep(20);
        }

        // The wait allows 2 s per row plus 1 s; with three rows that is 7000 ms.
        Activity result = driver.run(2000L * rows.getChildCount() + 1000);
        assertTrue(result instanceof DetectResultActivity);
        assertTrue(detect.isFinishing());
        List<String> texts = AppDriver.visibleTexts(result);
        assertTrue(texts.toString(), texts.contains(result.getString(R.string.network_unavailable)));
        // The success title must be absent, because a flagged row selects a problem card.
        assertFalse(texts.contains(result.getString(R.string.detect_success)));
    }
}
