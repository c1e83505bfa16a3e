/*
 * Runs the speed test and the background test job end to end under Robolectric against a
 * LoopbackSpeedServer. Each test sets the server's session or config answers, then asserts on the
 * screen's texts, the saved results row and the paths and bodies the server recorded. AppDriver
 * follows the activities that clicks start and advances the main looper, while AppDriver.await
 * polls for work done on other threads. Before each test, static app state is reset, home is
 * opened, and api_url is pointed at the loopback server.
 */
package olow.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sellanex.app.R;

import app.settings2.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.AppDriver;
import testutil.StaticCaches;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    /**
     * As a rule, the driver closes every activity it opened once each test ends.
     */
    @Rule
    public final AppDriver driver = new AppDriver();
    private LoopbackSpeedServer server;
    private Activity home;

    @Before
    public void openHome() throws Exception {
        // App stores, the server list and the scheduler flags are static, so they outlive one
        // test's application; clearing them keeps one test's servers or busy flag from reaching
        // the next.
        StaticCaches.resetApp();
        SpdMainActivity.serverList.clear();
        BackgroundScheduler.paused = false;
        BackgroundScheduler.busy = false;
        server = new LoopbackSpeedServer();
        AppSettings.setTermsAgreed(true);
        driver.launch();
        // The 8000 ms of looper time let the launcher screen's delays run until home is showing.
        home = driver.run(8000);
        // api_url is written after home is up; the speed-test screen that a test opens later is
        // what uses it.
        RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("api_url", server.apiUrl()).commit();
    }

    @After
    public void stopServer() {
        server.close();
    }


    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTestFromHomeMeasuresTheLoopbackServerAndShowsAndKeepsTheResults() {
        // The session's ip and isp should show on the screen and end up in the saved results row.
        server.session = "{\"ip\":\"203.0.113.9\",\"isp\":\"Example ISP\"}";
        home.findViewById(R.id.buttonSpeedTest).performClick();
        Activity test = driver.run(100);
        assertTrue(test instanceof SpdMainActivity);
        // The servers are fetched and pinged, then the start button is ready.
        AppDriver.await(10000, () -> !BackgroundScheduler.busy && SpdMainActivity.serverList.size() == 1);
        assertEquals("IP: 203.0.113.9", text(test, R.id.ipTxt));

        // The await uses real time, up to 60 s, because the download and upload run on other
        // threads.
        test.findViewById(R.id.imgLottie).performClick();
        AppDriver.await(60000, () -> test.findViewById(R.id.afterTestSummary).getVisibility() == View.VISIBLE);

        // The actual text is passed as the message, so a failure shows what was displayed.
        assertTrue(text(test, R.id.pingTxt), text(test, R.id.pingTxt).matches("\\d+ ms"));
        assertTrue(text(test, R.id.downloadTxt), text(test, R.id.downloadTxt).matches("\\d+\\.\\d\\d Mbps"));
        assertTrue(text(test, R.id.uploadTxt), text(test, R.id.uploadTxt).matches("\\d+\\.\\d\\d Mbps"));
        assertTrue(server.requests.contains("/result"));
        // The database is opened read-only at the test activity's path, and it is closed in
        // finally because the try-with-resources closes only the cursor.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(test.getDatabasePath("results.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("SELECT download, upload, ip, isp, server_name FROM results", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertTrue(row.getInt(0) > 0 && row.getInt(1) > 0);
            assertEquals("203.0.113.9", row.getString(2));
            assertEquals("Example ISP", row.getString(3));
            assertEquals("Auto", row.getString(4));
        } finally {
            db.close();
        }
    }

    /**
     * Returns null when no job with that id is pending.
     */
    private static JobInfo backgroundJob() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return scheduler.getPendingJob(BackgroundScheduler.BACKGROUND_TEST_JOB);
    }

    /** Runs the background test as JobScheduler would, and waits for it to end. */
    private static BackgroundSpeedTestService runBackgroundJob(long millis) {
        // A true return means the job goes on elsewhere, so the test waits until the shadow
        // reports jobFinished.
        BackgroundSpeedTestService service = Robolectric.setupService(BackgroundSpeedTestService.class);
        assertTrue(service.onStartJob(null));
        AppDriver.await(millis, () -> shadowOf(service).getIsJobFinished());
        return service;
    }

    @Test
    public void crowdTestingFromTheSessionSchedulesTheBackgroundTestWhichReportsItsFigures() {
        // crowd_interval is in seconds: 3600 becomes the 3600000 ms minimum latency asserted
        // below.
        server.session = "{\"crowd_interval\":3600}";
        server.config = "{\"isp\":\"Example ISP\",\"ip\":\"203.0.113.9\"}";
        home.findViewById(R.id.buttonSpeedTest).performClick();
        driver.run(100);
        AppDriver.await(10000, () -> backgroundJob() != null);
        assertEquals(BackgroundSpeedTestService.class.getName(), backgroundJob().getService().getClassName());
        assertEquals(3600000, backgroundJob().getMinLatencyMillis());

        runBackgroundJob(60000);
        assertTrue(server.requests.contains("/config"));
        assertTrue(server.bodies.get("/location").contains("ip=203.0.113.9"));
        // The upload phase must report a nonzero value and size.
        assertTrue(server.bodies.get("/phase"), server.bodies.get("/phase").matches("type=upload&.*&value=[1-9]\\d*&size=[1-9].*"));
        assertTrue(server.bodies.get("/result"), server.bodies.get("/result").matches(".*&download=[1-9]\\d*&upload=[1-9]\\d*&.*"));
        assertTrue(server.requests.contains("/stats"));
    }

    @Test
    public void aBackgroundTestWhoseConfigFailsPostsItsClientAsUnknown() {
        // A config that is not JSON gives no client details, so the post should carry "-" for the
        // isp and the org.
        server.config = "error";
        // No session is fetched in this test, so the crowd interval and post URL are put straight
        // into the prefs.
        PrefsStore.setCrowdInterval(home, 3600);
        PrefsStore.setPosturl(home, server.apiUrl() + "/post");

        runBackgroundJob(60000);
        assertTrue(server.bodies.get("/post"), server.bodies.get("/post").contains("&isp=-&org=-&"));
    }

    @Test
    public void downloadThreadsRunningAtOnceCountEveryByteReceived() throws Exception {
        // 8 << 20 is 8388608 bytes sent to each thread.
        server.downloadBytes = 8 << 20;
        Server target = new Server(1, "Loopback", "127.0.0.1", "Test", new ServerAddress("127.0.0.1", server.tcp.getLocalPort()), 0, 0, 1, false, 0, 0);
        // A lost count shows in some rounds, not in each.
        for (int round = 0; round < 5; round++) {
            // The byte count is static and shared by all threads, so it is zeroed each round; the
            // total must be threadCount × 8388608, and a lost concurrent update would leave it
            // smaller.
            DownloadTest.reset();
            List<Thread> threads = new ArrayList<>();
            for (int i = 0; i < DownloadTest.threadCount; i++) {
                threads.add(new Thread(new DownloadTest(target, i + 1, 1, home, false)));
                threads.get(i).start();
            }
            for (Thread thread : threads) {
                thread.join();
            }
            assertEquals(DownloadTest.threadCount * server.downloadBytes, DownloadTest.getBytesReceived());
        }
    }

    @Test
    public void aBroadcastToSpeedStartReceiverStartsTheBackgroundTest() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), SpeedStartReceiver.class));
        driver.run(100);
        assertEquals(BackgroundSpeedTestService.class.getName(), backgroundJob().getService().getClassName());
        // A maximum delay of 0 makes the job due at once.
        assertEquals(0, backgroundJob().getMaxExecutionDelayMillis());
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void theSessionsSettingsAreKeptAndAServerChoiceNoLongerListedTurnsToAuto() {
        // The session sets the vote interval, socket timeout and post URL, and a crowd interval of
        // 0 turns crowd testing off.
        server.session = "{\"ip\":\"203.0.113.9\",\"isp\":\"Example ISP\",\"voteinterval\":5,"
                + "\"sockettimeout\":1.5,\"crowd_interval\":0,\"posturl\":\"" + server.apiUrl() + "/post\"}";
        // Id 9 is not in the served list, which holds only id 1, so the choice is expected to fall
        // back to auto, "-1".
        prefs().edit().putString("tests_server", "9").commit();
        home.findViewById(R.id.buttonSpeedTest).performClick();
        Activity test = driver.run(100);
        AppDriver.await(10000, () -> !BackgroundScheduler.busy && SpdMainActivity.serverList.size() == 1);

        assertEquals(5, PrefsStore.getVoteInterval(test));
        assertEquals(1.5f, PrefsStore.getSocketTimeout(test), 0);
        assertEquals(server.apiUrl() + "/post", PrefsStore.getPosturl(test));
        // Any trailing parenthesised part after the ISP name is cut off before comparing.
        assertEquals("ISP: Example ISP", text(test, R.id.ispTxt).replaceAll(" \\(.*\\)$", ""));
        assertEquals("-1", PrefsStore.getTestsServer(test));
        assertEquals(test.getString(R.string.autoselect_txt1) + " " + test.getString(R.string.autoselect_txt2),
                text(test, R.id.pickServerButton));
        // The list is kept for when the service can't be reached.
        assertEquals(server.serverList(1, "Loopback"), PrefsStore.getFireprobeServersData(test));
        // Crowd testing is off: nothing is scheduled, and a run left from before ends untested.
        assertEquals(null, backgroundJob());
        // With crowd testing off, the job should end within 1000 ms without ever asking for
        // /config.
        BackgroundSpeedTestService service = runBackgroundJob(1000);
        assertTrue(!server.requests.contains("/config"));
        // Destroyed, the service no longer hears the phone's state.
        service.onDestroy();
        // The out-of-service state is set only after onDestroy, so a listener that was still
        // registered would have taken it.
        ServiceState outOfService = new ServiceState();
        outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(outOfService);
        assertTrue(service.phoneListener.serviceState != ServiceState.STATE_OUT_OF_SERVICE);
    }

    @Test
    public void withoutTheServiceTheLastListedServersAreTestedAndTheClientIsUnknown() {
        // An empty api_url leaves the API unreachable, so only the cached list, holding server id
        // 4 named "Cached", can be used.
        prefs().edit().putString("api_url", "").putString("fireprobe_servers_data", server.serverList(4, "Cached")).commit();
        home.findViewById(R.id.buttonSpeedTest).performClick();
        Activity test = driver.run(100);
        AppDriver.await(10000, () -> !BackgroundScheduler.busy && SpdMainActivity.serverList.size() == 1);

        assertEquals("Cached", SpdMainActivity.serverList.get(0).getName());
        // 1 marks that the cached list was used.
        assertEquals(1, SpdMainActivity.serverFallback);
        assertEquals("IP: -", text(test, R.id.ipTxt));
        // The ping of the list's servers reached the cached one.
        AppDriver.await(5000, () -> SpdMainActivity.serverList.get(0).isReachable());
        // No API request was made, yet the ping still reached the cached server's address.
        assertTrue(server.requests.isEmpty());
    }
}
