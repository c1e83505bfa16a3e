/*
 * Runs a three-phase network speed test (latency, then download and upload in an order set by
 * reverseOrder) and shows it on a gauge, two graphs and a rating summary. Each phase runs on a
 * worker thread that starts the next one after a 2 s pause, ending in finishTest, which posts and
 * stores the results. Workers change views only through keyed Bundle messages sent to five static
 * Handlers. ProgressTimer polls the test classes' static stats every 15 ms to animate the gauge.
 * ClientInfoTask and ServerListTask fill and rank the shared static serverList that selectServer
 * draws from, and BackgroundScheduler.paused stays true from beginTest to finishTest.
 */
package olow.speedtest;

import ss.OLOApplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieResult;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.sellanex.app.R;

import ads.cache.AdManager;
import ads.cache.BannerAdWrapper;
import app.model2.AdUnitStore;
import app.listeners.ConnectionStateAdapter;
import app.model.AdType;
import app.settings2.AppSettings;
import app.ui.base.BaseActivity;
import app.util.ToastUtil;

import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SpdMainActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Connection type read from NetworkUtils when a test begins. It is passed to every test thread
     * and reported as the connectionType of sendResults, where saveResultLocally adds it to
     * signalScore * 10.
     */
    private static int networkType;
    /**
     * Network subtype read when a test begins. A value of -1 or NETWORK_TYPE_NR stretches the
     * download and upload phases to 13000 ms, and buildDeviceJson reports it.
     */
    private static int networkSubType;
    /**
     * Network id captured at beginTest and stored with the local result. It is separate from
     * lastNetworkId, which tracks the last server-info refresh.
     */
    private static String networkId;
    /**
     * Set true in onResume and false in onPause. A test begins only while it is true, the toolbar
     * header changes only then, and SignalTimer and RefreshTimer cancel themselves on the first
     * tick that finds it false.
     */
    private static boolean inForeground;
    /**
     * 0 after ClientInfoTask loaded a freshly fetched server list, 1 after it loaded the stored
     * server data instead. collectTestData and every ResultUploadTask report it.
     */
    static int serverFallback;
    /**
     * Both are reset to 0 by collectTestData before being handed to the DeviceInfo cell helpers.
     */
    private static int cellId;
    private static int cellLac;
    /**
     * CPU load in whole percent, taken at beginTest (start) and in collectTestData (end). A
     * getCpuUsage value of 0.237 becomes 24.
     */
    private static int cpuLoadStart;
    private static int cpuLoadEnd;
    /**
     * Running sum and count of CPU samples taken by SignalTimer while BackgroundScheduler.paused
     * is true. collectTestData reports sum / samples with integer division, so 150 over 4 samples
     * gives 37, and it reports 0 when no sample was taken.
     */
    private static int cpuLoadSum;
    private static int cpuLoadSamples;
    /**
     * Signal quality set by SignalTimer: 0 to 3 on the Wi-Fi scale or 0 to 5 on the mobile scale.
     * saveResultLocally stores connectionType + signalScore * 10, so type 2 with score 4 is saved
     * as 42.
     */
    private static int signalScore;
    /**
     * Wall-clock time of the last location update or fallback result. onConnected and
     * onConnectionFailed refresh location only once this is more than refreshIntervalMs * 2 =
     * 120000 ms old.
     */
    private static long lastLocationTime;
    /**
     * Time at which requestLocationUpdates asked the fused provider for updates. onLocationChanged
     * subtracts it to get locationAge.
     */
    private static long locationRequestTime;
    /**
     * Base unit for location timing. Requests use an interval of 15 times this value (15000 ms)
     * and expire after 120 times it (120000 ms).
     */
    private static int baseIntervalMs = 1000;
    /**
     * Refresh base. Times 15 (900000 ms) is how stale server info may get before onResume or
     * RefreshTimer reloads it. Times 2 (120000 ms) is the location staleness limit.
     */
    private static int refreshIntervalMs = 60000;
    /**
     * The handlers are static so they survive activity recreation. onCreate creates each one once
     * and afterwards only points it at the new activity with setActivity. onDestroy sets them to
     * null, after which every send*Message call returns without posting.
     */
    private static StateHandler stateHandler;
    private static ProgressHandler progressHandler;
    private static GraphHandler graphHandler;
    private static TextHandler textHandler;
    private static VisibilityHandler visibilityHandler;
    /**
     * Both timers are replaced in onResume and cancelled in onPause. refreshTimer is also
     * cancelled in beginTest and recreated at the end of finishTest, so no server refresh starts
     * during a test.
     */
    private static SignalTimer signalTimer;
    private static RefreshTimer refreshTimer;
    /**
     * 0 shows speeds in Kbps and 1 in Mbps. It is parsed from the "unit" preference, default "1".
     * Any other value leaves the gauge text and phase labels unset while speeds are measured.
     * Long.valueOf throws on a non-numeric preference.
     */
    public static long speedUnit;
    /**
     * "1" is passed to the test threads as a true boolean flag and is stored with each local
     * result and in testData.
     */
    public static String measurementMethod;
    /**
     * Id of the chosen server as a string; null, empty or "-1" all mean automatic selection. It is
     * written by the picker, by AutoSwitchCallback, and by ClientInfoTask when the chosen server
     * leaves the list.
     */
    public static String selectedServerId;
    /**
     * Registered with the TelephonyManager in loadPreferences and unregistered in onDestroy.
     * SignalTimer and collectTestData read its fields.
     */
    public static PhoneStateMonitor phoneStateMonitor;
    /**
     * When true, the progress timer calls DownloadTest.adjustLimit or UploadTask.adjustTimeout on
     * each tick of that phase.
     */
    public static boolean optimizeData;
    /**
     * Preference value. beginTest copies it into reverseOrder, so changing it during a test does
     * not alter the running sequence.
     */
    public static boolean reverseTestOrder;
    /**
     * Shared without locking by the activity, the AsyncTasks and the test threads. ClientInfoTask
     * refills it through SpeedtestApi.loadServers and ServerListTask sorts it and marks
     * reachability. selectServer, getSelectedServerLabel and showServerPicker read it.
     */
    public static ArrayList<Server> serverList = new ArrayList<>();

    private BannerAdWrapper bannerAd;
    /**
     * Per-test results, where -1 means not measured yet and a pingMs of -2 means the probe failed.
     * They are reset in onCreate and beginTest and written by the worker runnables.
     */
    private boolean uploadFinished;
    private boolean pingFinished;
    private int downloadKbps;
    private int uploadKbps;
    private int pingMs;
    private int jitterMs;
    private long downloadBytes;
    private long uploadBytes;
    /**
     * Sampled once per test by ProgressTimer when the download phase passes 90 % of its limit; -99
     * means not sampled yet.
     */
    private int connectionCount;
    private String responseJson;
    /**
     * Threads actually started in the current phase. The count is reported to ResultUploadTask as
     * its threadCount.
     */
    private int uploadThreadsStarted;
    private int downloadThreadsStarted;
    /**
     * Test start in seconds since the epoch, sent with every per-phase ResultUploadTask.
     */
    private long startTime;
    private GoogleApiClient googleApiClient;
    /**
     * Phase order for the current test. false runs latency, download, upload; true runs latency,
     * upload, download.
     */
    private boolean reverseOrder;
    /**
     * Filled by ServerListTask. It holds the looked-up address when that is shorter than 100
     * characters and passes the IPv6 check, otherwise an empty string. It is reported in testData.
     */
    private String clientIp;
    /**
     * Returned by the result posts in finishTest. Whether either one is non-empty decides the
     * width of the button row on the summary screen.
     */
    private String resultUrl;
    private String resultUrlAlt;
    /**
     * Both are set by DeviceStatsTask from the device-stats response.
     */
    private int statId;
    private String ratingProvider;
    /**
     * Dismissed and set to null in onPause. While the privacy, feedback or rate dialog shows,
     * isDialogShowing makes the start controls ignore clicks.
     */
    Dialog privacyDialog;
    Dialog feedbackDialog;
    Dialog rateDialog;
    Dialog serverDialog;
    /**
     * Show "-" until ClientInfoTask parses a session response.
     */
    public String ispName;
    public String ipAddress;
    public String providerName;
    /**
     * Each database is opened just before use and closed right after.
     */
    private ResultsDatabase resultWriter;
    private TestsDatabase testsDatabase;
    private boolean downloadFinished;
    private SharedPreferences prefs;
    /**
     * Loaded in initLottieAnimations. StateHandler switches the start image between the two.
     */
    LottieDrawable testingAnimation;
    LottieDrawable readyAnimation;
    /**
     * Network id, type and time recorded by the last ClientInfoTask run. onResume and RefreshTimer
     * reload server info when the id or type differs from the current network, or when
     * lastCheckTime is more than 900000 ms old.
     */
    private String lastNetworkId = "";
    private int lastNetworkType = 0;
    private long lastCheckTime = 0L;
    /**
     * JSON sent with the results. collectTestData replaces it with a new object on each call, and
     * the location callbacks overwrite keys "36", "37", "53" and "64" in whichever object is
     * current.
     */
    private JSONObject testData = new JSONObject();
    /**
     * 181 and 91 lie outside the valid longitude and latitude ranges, so this pair marks "no
     * position". onNoFix resets the fields to them, and ClientInfoTask waits while both still hold
     * them.
     */
    private double longitude = 181.0;
    private double latitude = 91.0;
    private double accuracy = 0.0;
    private double fixTime = 0.0;
    /**
     * Age of the position in ms. It is 0 for last-known and fallback results, and for fused
     * updates it is the time since locationRequestTime.
     */
    private long locationAge = 0L;
    /**
     * Code from getLocationProviderCode, or the provider value passed by LocationFixer; 0 when
     * unknown.
     */
    private int locationProvider = 0;
    /**
     * Where the position came from. -3 means none yet, -2 means the fallback gave nothing, -1 is a
     * fused update, 0 or 1 is a fallback result (1 when its manual flag is set), and 2 is the last
     * known fused position.
     */
    private int locationSource = -3;
    /**
     * 1 or 0 from isFromMockProvider, -1 when the API level lacks that call, -2 after the fallback
     * gave nothing.
     */
    private int mockLocation = -1;
    /**
     * Both are set from SpeedtestApi.parsePort in ClientInfoTask and reported in testData.
     */
    public int summaryRating = 0;
    private int summaryRatingAlt = 0;
    /**
     * Counts the selectServer calls whose host resolved to an IPv6 address. It is reset in
     * beginTest and reported as a boolean.
     */
    private int ipv6Count = 0;
    private boolean privacyCheckPending = false;

    /**
     * Index 0 is used for testingAnimation and index 1 for readyAnimation.
     */
    int[] animationRawIds = new int[]{
            R.raw.loading,
            R.raw.start_speed,
    };

    /**
     * The latest download and upload threads started, so onDestroy can interrupt them. Each start
     * replaces the reference, and the latency thread is not kept.
     */
    Thread downloadThread = null;
    Thread uploadThread = null;

    /**
     * Called from PingRunnable, or from UploadRunnable when reverseOrder is set, so the download
     * runs on a thread of its own.
     */
    private void startDownloadThread(){

        downloadThread = new Thread(new DownloadRunnable());
        downloadThread.start();

    }

    /**
     * Called from DownloadRunnable, or from PingRunnable when reverseOrder is set.
     */
    private void startUploadThread(){

        uploadThread = new Thread(new UploadRunnable());
        uploadThread.start();

    }

    /**
     * Reads the default display's metrics on each call. onCreate and the handlers size views as
     * fractions of these values.
     */
    public static int getScreenHeight(final Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels;
    }

    public static int getScreenWidth(final Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    /**
     * Parses both compositions synchronously on the calling thread, so onCreate waits for them.
     * Both loop with INFINITE repeat.
     */
    private void initLottieAnimations() {

        int resId = animationRawIds[0];
        testingAnimation = new LottieDrawable();

        LottieResult<LottieComposition> parsedComposition = LottieCompositionFactory.fromRawResSync(SpdMainActivity.this, resId);
        testingAnimation.setComposition(parsedComposition.getValue());
        testingAnimation.setRepeatCount(LottieDrawable.INFINITE);

        resId = animationRawIds[1];
        readyAnimation = new LottieDrawable();

        parsedComposition = LottieCompositionFactory.fromRawResSync(SpdMainActivity.this, resId);
        readyAnimation.setComposition(parsedComposition.getValue());
        readyAnimation.setRepeatCount(LottieDrawable.INFINITE);

    }

    /**
     * Must run after setContentView because it looks up R.id.banner. The ad is paused and resumed
     * along with the activity.
     */
    private void initBannerAd() {
        bannerAd = new BannerAdWrapper(activeContext,
                AdUnitStore.getAdUnitId(AdType.BANNER, 6), AdSize.SMART_BANNER);
        bannerAd.setContainer((LinearLayout) findViewById(R.id.banner));
        bannerAd.load();
    }

    /**
     * Registers for signal-strength and service-state callbacks, reads the test preferences into
     * the static fields, and loads the animations. onCreate calls it before setContentView, and
     * the animations must exist before onCreate sets the start image.
     */
    private void loadPreferences() {

        phoneStateMonitor = new PhoneStateMonitor();
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateMonitor, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);

        prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        speedUnit = Long.valueOf(prefs.getString("unit", "1"));
        measurementMethod = prefs.getString("measurement_method", "0");
        selectedServerId = prefs.getString("tests_server", "-1");
        optimizeData = prefs.getBoolean("optimize_data_new",false);
        reverseTestOrder = prefs.getBoolean("reverse_test_order",false);
        prefs.getString("ord", "date");

        initLottieAnimations();

    }

    /**
     * Maps a provider name to a code: "gps" 1, "network" 2, "passive" 3, and any other non-fused
     * name 0. For "fused" the code records which system providers are enabled: both 4, GPS only 5,
     * network only 6, neither 7. For example, GPS on and network off gives 5. provider must not be
     * null.
     */
    private int getLocationProviderCode(String provider) {
        if (provider.equals("gps")) {
            return 1;
        }
        if (provider.equals("network")) {
            return 2;
        }
        if (provider.equals("passive")) {
            return 3;
        }
        if (!provider.equals("fused")) {
            return 0;
        }

        // fused provider: encode which of the underlying providers are enabled
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled;
        boolean networkEnabled;
        // Without a LocationManager both providers count as disabled, which gives 7.
        if (locationManager != null) {
            gpsEnabled = locationManager.isProviderEnabled("gps");
            networkEnabled = locationManager.isProviderEnabled("network");
        }
        else {
            networkEnabled = false;
            gpsEnabled = false;
        }

        if (gpsEnabled && networkEnabled) {
            return 4;
        }
        if (gpsEnabled && !networkEnabled) {
            return 5;
        }
        if (!gpsEnabled && networkEnabled) {
            return 6;
        }
        if (!gpsEnabled && !networkEnabled) {
            return 7;
        }
        return 0;
    }

    /**
     * Builds the device JSON for the alternate result post in finishTest. It holds manufacturer,
     * model, network subtype, a constant platform name and the plain server label under numeric
     * keys. A JSONException is printed and the partly filled object is still returned.
     */
    private String buildDeviceJson(Context context) {

        JSONObject deviceJson = new JSONObject();

        DeviceInfo.putStringIfPresent(Build.MANUFACTURER, deviceJson, "22");
        DeviceInfo.putStringIfPresent(Build.MODEL, deviceJson, "23");

        String serverName = getSelectedServerLabel(false);

        try {
            deviceJson.put("25", networkSubType);
            deviceJson.put("100", "Android");
            deviceJson.put("50", serverName);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }


        return deviceJson.toString();
    }


    /**
     * Returns selectServer(0), (1) and (2). With onlySelection false the list always has three
     * entries, repeats included. With true, a server already present is skipped, using Server's
     * equals. Each iteration may call selectServer twice, and each call resolves the host and can
     * raise ipv6Count.
     */
    private ArrayList<Server> getServerList(boolean onlySelection) {

        ArrayList<Server> countryServers = new ArrayList<>();

        for (int i=0; i < 3; i++) {
            if (!onlySelection || !countryServers.contains(selectServer(i))) {
                countryServers.add(selectServer(i));
            }
        }

        return countryServers;
    }


    /**
     * collectTestData must run first, because saveResultLocally and the DeviceStatsTask read the
     * testData and location fields it refreshes. The task receives testData as a string, so later
     * changes do not reach it.
     */
    private void sendResults(int ping, int jitter, int download, int upload, int connectionType, String networkId) {

        collectTestData();

        saveResultLocally(ping, jitter, download, upload, connectionType, networkId);

        new DeviceStatsTask(this, longitude, latitude, accuracy, locationProvider, ping, download, upload, testData.toString(), DeviceInfo.getCountryCode(getApplicationContext()), true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * True when no instance reports running; an empty list counts as finished. DownloadRunnable
     * polls it every 100 ms.
     */
    private boolean allDownloadsFinished(List<DownloadTest> testInstances) {
        for (int i = 0; i < testInstances.size(); i++){
            if (testInstances.get(i).running) return false;
        }

        return true;
    }

    /**
     * Returns "Auto", or the two localized auto strings joined by a space when asTitle is set. If
     * selectedServerId matches a listed server, it returns "sponsor, name" instead. Ids match by
     * comparing the int as a string, so id 1234 matches "1234"; an id not in the list keeps the
     * auto label.
     */
    private String getSelectedServerLabel(boolean asTitle) {

        String autoSelectTitle = "Auto";
        if (asTitle) {
            autoSelectTitle = getResources().getString(R.string.autoselect_txt1) + " " + getResources().getString(R.string.autoselect_txt2);
        }

        String serverName = autoSelectTitle;

        String selectedServer = selectedServerId;

        if (selectedServer!=null && serverList!=null) {

            if (!TextUtils.isEmpty( selectedServer)) {
                for (int i=0; i<serverList.size(); i++) {
                    if (Integer.valueOf(serverList.get(i).getId()).toString().equals(selectedServer)) {
                        serverName = serverList.get(i).getSponsor() + ", " + serverList.get(i).getName();
                        break;
                    }
                }
            }

        }

        return serverName;
    }

    /**
     * Checks the activity fields, not the arguments, and writes a row only when ping, download and
     * upload all differ from -1. The database is opened and closed around the single insert.
     */
    private void saveResultLocally(int ping, int jitter, int download, int upload, int connectionType, String networkId) {


        if (downloadKbps != -1 && uploadKbps != - 1 && pingMs !=  -1) {
            // The date is stored as text in the pattern day.month.two-digit-year hour:minute,
            // using the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
            String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
            // For example, connectionType 1 with signalScore 3 is stored as 31.
            int signalStrength = connectionType + (signalScore * 10);
            String server = getSelectedServerLabel(false);
            resultWriter = new ResultsDatabase(getApplicationContext());
            resultWriter.open();
            resultWriter.insertResult(resultUrl, download, upload, ping, jitter, currentDateAndTime, networkId, signalStrength, latitude, longitude, ipAddress, ispName, true, measurementMethod.equals("1"), server, downloadBytes, uploadBytes, resultUrlAlt);
            resultWriter.close();
        }

    }

    private void makeItemBundle(String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
    }

    private void makeItemVariantBundle(String itemName, int itemVariant) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemName);
        bundle.putInt("item_variant",  itemVariant);
    }

    /**
     * Same rule as allDownloadsFinished, for the upload instances.
     */
    private boolean allUploadsFinished(List<UploadTask> testInstances) {
        for (int i = 0; i < testInstances.size(); i++){
            if (testInstances.get(i).running) return false;
        }

        return true;
    }

    private boolean allPingsFinished(List<PingTest> testInstances) {
        for (int i = 0; i < testInstances.size(); i++){
            if (testInstances.get(i).running) return false;
        }

        return true;
    }

    /**
     * Picks the server for a worker index; indices above 2 wrap modulo 3. In automatic mode it
     * prefers reachable servers with rank 1, else any reachable server, taking index % count so
     * threads spread over them: with two rank-1 servers, index 2 takes the first. A manual id
     * returns that server whether or not it is reachable. Without a match it returns a new blank
     * Server.
     */
    private Server selectServer(int index) {

        if (index > 2) {
            index %= 3;
        }

        ArrayList<Server> availableServers = new ArrayList<>();
        ArrayList<Server> rankedServers = new ArrayList<>();

        for (int i = 0; i < serverList.size(); i++) {
            if (serverList.get(i).isReachable()) {
                availableServers.add(serverList.get(i));
            }
        }

        if (availableServers.size() > 0) {
            for (int i = 0; i < availableServers.size(); i++) {
                if (availableServers.get(i).getRank() == 1) {
                    rankedServers.add(availableServers.get(i));
                }
            }
        }
        Server result = new Server();

        // null, empty and "-1" all mean automatic selection, the same rule startTest uses.
        if (selectedServerId == null || TextUtils.isEmpty(selectedServerId) || selectedServerId.equals("-1")) {
            if (rankedServers.size() > 0) {

                result = rankedServers.get(index % rankedServers.size());
            }
            else {

                if (availableServers.size() > 0) {

                    result = availableServers.get(index % availableServers.size());
                }

            }


        }
        else {
            String selectedId = selectedServerId;
            for (int i = 0; i < serverList.size(); i++) {
                if (Integer.valueOf(serverList.get(i).getId()).toString().equals(selectedId)) {
                    result = serverList.get(i);
                    break;
                }
            }
        }

        // Resolves the host only to count IPv6 servers. Any exception, including a failed lookup
        // or a missing location, is ignored and the server is still returned.
        try {
            InetAddress serverAddress = InetAddress.getByName(result.getLocation().getHost());
            if (serverAddress instanceof Inet6Address) {
                ipv6Count +=1;
            }
        }
        catch (Exception ex) {
        }

        if (BackgroundScheduler.logEnabled) {
            new StringBuilder().append("SELECTED SERVER: ").append(result.getSponsor()).append(" ").append(result.getName());
        }
        return result;
    }

    /**
     * Post-increment: returns the count as it was before adding one.
     */
    static int incrementCpuLoadSamples() {
        return cpuLoadSamples++;
    }

    /**
     * Turns the current results into a 1-5 rating string for each summary view; a type outside 1-5
     * gives "0". Types 1 and 2 use the same download thresholds (300, 1000, 2000, 6000 Kbps) and
     * type 3 stricter ones (1000, 2000, 4000, 6000). For example, 1500 Kbps rates "3" for type 1
     * and "2" for type 3.
     */
    private String getSummaryRating(int ratingType) {

        String result = "0";

        switch (ratingType) {

            case 1:

                if (downloadKbps < 300) {
                    result = "1";
                }
                else if (downloadKbps < 1000) {
                    result = "2";
                }
                else if (downloadKbps < 2000) {
                    result = "3";
                }
                else if (downloadKbps < 6000) {
                    result = "4";
                }
                else {
                    result = "5";
                }

                break;
            case 2:

                if (downloadKbps < 300) {
                    result = "1";
                }
                else if (downloadKbps < 1000) {
                    result = "2";
                }
                else if (downloadKbps < 2000) {
                    result = "3";
                }
                else if (downloadKbps < 6000) {
                    result = "4";
                }
                else {
                    result = "5";
                }

                break;
            case 3:

                if (downloadKbps < 1000) {
                    result = "1";
                }
                else if (downloadKbps < 2000) {
                    result = "2";
                }
                else if (downloadKbps < 4000) {
                    result = "3";
                }
                else if (downloadKbps < 6000) {
                    result = "4";
                }
                else {
                    result = "5";
                }

                break;
            case 4:

                // Type 4: at least 100 Kbps both ways uses ping limits 50/100/200/300, at least 30
                // Kbps uses 20/60/100/200, and anything slower gives "1". For example, 150 down,
                // 120 up and 250 ms ping is neither under 200 nor 300 or more, so it rates "2".
                if (downloadKbps >= 100 && uploadKbps >= 100) {

                    if (pingMs < 50) {
                        result = "5";
                    }
                    else if (pingMs < 100) {
                        result = "4";
                    }
                    else if (pingMs < 200) {
                        result = "3";
                    }
                    else if (pingMs >= 300) {
                        result = "1";
                    }
                    else {
                        result = "2";
                    }

                }
                else if (downloadKbps >= 30 && uploadKbps >= 30) {

                    if (pingMs < 20) {
                        result = "5";
                    }
                    else if (pingMs < 60) {
                        result = "4";
                    }
                    else if (pingMs < 100) {
                        result = "3";
                    }
                    else if (pingMs >= 200) {
                        result = "1";
                    }
                    else {
                        result = "2";
                    }

                }
                else {
                    result = "1";
                }

                break;

            case 5:

                // Type 5: at least 2000 Kbps both ways, checked top-down. Ping under 30 ms with
                // jitter under 10 ms gives "5". Ping 70 with jitter 5 fails the first two checks
                // and passes "under 100 and under 20", giving "3". Unmeasured -1 speeds fall below
                // every floor and rate "1".
                if (downloadKbps >= 2000 && uploadKbps >= 2000) {

                    if (pingMs < 30 && jitterMs < 10) {
                        result = "5";
                    }
                    else if (pingMs < 60 && jitterMs < 10) {
                        result = "4";
                    }
                    else if (pingMs < 100 && jitterMs < 20) {
                        result = "3";
                    }
                    else if (pingMs >= 200 || jitterMs >= 50) {
                        result = "1";
                    }
                    else {
                        result = "2";
                    }

                }
                else if (downloadKbps >= 1000 && uploadKbps >= 500) {

                    // Second tier, at least 1000 down and 500 up, with tighter ping limits
                    // 20/40/60/80 and jitter limits 10/20.
                    if (pingMs < 20 && jitterMs < 10) {
                        result = "5";
                    }
                    else if (pingMs < 40 && jitterMs < 10) {
                        result = "4";
                    }
                    else if (pingMs < 60 && jitterMs < 20) {
                        result = "3";
                    }
                    else if (pingMs >= 80 || jitterMs >= 20) {
                        result = "1";
                    }
                    else {
                        result = "2";
                    }

                }
                else {
                    result = "1";
                }

                break;

        }

        return result;
    }

    /**
     * Re-enables both start controls. Their click listeners disable them before calling startTest,
     * so each path through startTest ends here, either directly or through AutoSwitchCallback.
     */
    private void resetButtons() {
        ImageView startLottie = (ImageView) findViewById(R.id.imgLottie);
        if (startLottie != null) {
            startLottie.setClickable(true);
        }

        Button restartBtn = (Button) findViewById(R.id.restartButton);
        if (restartBtn != null) {
            restartBtn.setEnabled(true);
        }
    }

    /**
     * Entry point for both start controls. Without a network it shows an error toast. With a
     * manual server it first pings that server in SingleServerTask and lets AutoSwitchCallback
     * begin the test. Otherwise it begins only while the activity is in the foreground, and shows
     * a server-error toast when getServerList returns nothing.
     */
    private void startTest() {

        makeItemBundle("i_start");

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

            // Requests a position now so the location fields are filled while the phases run.
            requestLocationUpdates();

            if (selectedServerId != null && !TextUtils.isEmpty(selectedServerId) && !selectedServerId.equals("-1")) {
                new SingleServerTask(new AutoSwitchCallback(), SpdMainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }

            int serverCount = getServerList(false).size();

            resetButtons();

            if (serverCount >= 1) {
                if (SpdMainActivity.inForeground) {
                    beginTest();
                }
                return;
            }

            makeItemBundle("conn_err_server");
            showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt));
            return;
        }

        resetButtons();
        makeItemBundle("conn_err_device");
        showToast(getResources().getString(R.string.brakPolaczeniaTxt));
    }

    /**
     * Prepares state and the UI, then starts the latency phase; the phases chain themselves from
     * there. BackgroundScheduler.paused must be set true before the latency thread starts, because
     * each phase checks it before starting the next one.
     */
    private void beginTest() {

        BackgroundScheduler.paused = true;

        // Buffers are built on first use, when slot 10 is empty; finishTest clears them again.
        if (BackgroundScheduler.buffers[10].length() == 0) {
            BackgroundScheduler.buildBuffers();
        }

        // Stops server-info refreshes while the test runs; finishTest starts a new RefreshTimer.
        if (refreshTimer != null) refreshTimer.timer.cancel();

        reverseOrder = reverseTestOrder;
        cpuLoadStart = Math.round(DeviceInfo.getCpuUsage() * 100f);
        cpuLoadEnd = 0;
        cpuLoadSum = 0;
        cpuLoadSamples = 0;

        // Visibility values are View constants sent as strings: "0" VISIBLE, "4" INVISIBLE, "8"
        // GONE.
        sendVisibilityMessage("selectedServerBtn", "0");

        sendTextMessage("selectedServerBtn", getSelectedServerLabel(true));
        sendVisibilityMessage("close_btn", "8");
        sendTextMessage("headerTxt", getResources().getString(R.string.testingHeaderTxt));
        sendVisibilityMessage("startButton", "8");
        sendVisibilityMessage("value_txt", "0");
        sendVisibilityMessage("unit_txt", "0");
        // A single space rather than "", because the handlers ignore empty strings; the space
        // blanks the previous result.
        sendTextMessage("pingTxt", " ");
        sendTextMessage("downloadTxt", " ");
        sendTextMessage("uploadTxt", " ");
        sendTextMessage("jitterTxt", " ");
        // Any "layout" value resizes the gauge. Mode -1 and the two clean messages reset the
        // indicator and empty both graphs.
        sendGraphMessage("layout", 0);
        sendGraphMessage("mode", -1);
        sendGraphMessage("download_graph_clean", 0);
        sendGraphMessage("upload_graph_clean", 0);
        // Default phase lengths are 9000 ms with 9 steps; the block further down overrides them.
        DownloadTest.timeLimit = 9000;
        DownloadTest.ratingSteps = 9;
        UploadTask.timeLimitMs = 9000;
        UploadTask.levelCount = 9;
        // -1 marks a value not measured yet; finishTest and saveResultLocally only report a test
        // whose ping, download and upload all differ from -1. connectionCount uses -99 for the same
        // purpose.
        downloadKbps = -1;
        uploadKbps = -1;
        pingMs = -1;
        jitterMs = -1;
        connectionCount = -99;
        downloadBytes = -1;
        uploadBytes = -1;
        downloadFinished = false;
        uploadFinished = false;
        pingFinished = false;
        startTime = System.currentTimeMillis()/1000;
        resultUrl = "";
        resultUrlAlt = "";
        uploadThreadsStarted = 0;
        downloadThreadsStarted = 0;
        ipv6Count = 0;
        sendProgressMessage("progress", 0);
        // Download and upload stay flagged inactive until their runnables clear the flags, so at
        // first only ProgressTimer's latency branch acts.
        DownloadTest.paused = true;
        UploadTask.stopped = true;
        LatencyProbe.stopped = false; //testing started
        networkType = NetworkUtils.getNetworkType(getApplicationContext());
        networkSubType = NetworkUtils.getNetworkSubType(getApplicationContext());
        networkId = NetworkUtils.getNetworkId(getApplicationContext());

        // No network (subtype -1) or 5G NR gets longer phases: 13000 ms and 13 steps instead of
        // 9000 ms and 9.
        if (networkSubType == -1 || networkSubType == TelephonyManager.NETWORK_TYPE_NR) {
            DownloadTest.timeLimit = 13000;
            DownloadTest.ratingSteps = 13;
            UploadTask.timeLimitMs = 13000;
            UploadTask.levelCount = 13;
        }

        makeItemBundle("t_begin");

        sendVisibilityMessage("speedInfo", "0");
        sendVisibilityMessage("speedInfoSetBottom", "0");
        sendVisibilityMessage("afterTestButtons", "8");
        sendVisibilityMessage("afterTestSummary", "8");
        sendVisibilityMessage("beforeTestLayout", "8");
        // Polls every 15 ms after a 100 ms delay. The timer ends itself once finishTest releases
        // BackgroundScheduler.
        new ProgressTimer(100, 15, SpdMainActivity.this);
        startLatencyTest();

    }

    private void startLatencyTest(){

        new Thread(new PingRunnable()).start();

    }

    /**
     * Runs on the last worker thread, so the blocking result posts happen there. Results are
     * posted only when ping, download and upload all differ from -1; a failed ping sets -2 and so
     * does not block them. It then stores and sends device data, releases BackgroundScheduler,
     * shows the summary with five ratings, restarts the refresh timer and counts toward the
     * feedback prompt.
     */
    private void finishTest() {

        if (downloadKbps != -1 && uploadKbps != -1 && pingMs != -1) {

            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                // The boolean argument is true unless selectedServerId is exactly "-1", so a null
                // id also counts as true.
                resultUrl = SpeedtestApi.postMeshResult(DeviceInfo.getDeviceUniqueId(getApplicationContext()), Integer.valueOf(pingMs).toString(), Integer.valueOf(jitterMs).toString(), Integer.valueOf(downloadKbps).toString(), Integer.valueOf(uploadKbps).toString(), selectedServerId == null || !selectedServerId.equals("-1"), true, longitude, latitude, accuracy, locationProvider, testData.toString());
            }

            // The second post runs only when the languageCode resource is "pl"; its return value
            // fills resultUrlAlt.
            if (getResources().getString(R.string.languageCode).equals("pl") && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                resultUrlAlt = SpeedtestApi.postMobileResult("", Integer.valueOf(pingMs).toString(), Integer.valueOf(jitterMs).toString(), Integer.valueOf(downloadKbps).toString(), Integer.valueOf(uploadKbps).toString(), buildDeviceJson(this));
            }

            // The third post runs only when a post URL is stored; its return value is not kept.
            if (!TextUtils.isEmpty(PrefsStore.getPosturl(getApplicationContext())) && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                SpeedtestApi.postResult(PrefsStore.getPosturl(getApplicationContext()), DeviceInfo.getDeviceUniqueId(getApplicationContext()), Integer.valueOf(pingMs).toString(), Integer.valueOf(jitterMs).toString(), Integer.valueOf(downloadKbps).toString(), Integer.valueOf(uploadKbps).toString(), Integer.valueOf(2).toString(), ispName, providerName, longitude, latitude, accuracy, locationProvider, testData.toString(), "", PrefsStore.getPostkey(getApplicationContext()));
            }
        }

        // "0" narrows the button row to 4/10 of the screen width and "1" widens it to 8/10.
        if (TextUtils.isEmpty(resultUrl) && TextUtils.isEmpty(resultUrlAlt)) {
            sendTextMessage("shareButton", "0");
        }
        else {
            sendTextMessage("shareButton", "1");
        }

        // Called even when a phase went unmeasured. saveResultLocally then skips the local row,
        // but the device stats are still posted.
        sendResults(pingMs, jitterMs, downloadKbps, uploadKbps, networkType, networkId);

        // From here on, the worker runnables' paused check fails and ProgressTimer's idle branch
        // cancels the timer.
        BackgroundScheduler.paused = false;

        BackgroundScheduler.clearBuffers();

        sendVisibilityMessage("selectedServerBtn", "8");
        sendTextMessage("headerTxt", getResources().getString(R.string.summaryHeaderTxt));
        sendVisibilityMessage("close_btn", "0");
        sendProgressMessage("progress", 0);

        sendGraphMessage("angle", 0);
        sendTextMessage("unit_txt", "");
        sendTextMessage("value_txt", "0");
        sendVisibilityMessage("value_txt", "8");
        sendVisibilityMessage("unit_txt", "8");
        // "4" hides the gauge but keeps its space in the layout.
        sendVisibilityMessage("speed_indicator", "4");
        sendTextMessage("summaryView1", getSummaryRating(1));
        sendTextMessage("summaryView2", getSummaryRating(2));
        sendTextMessage("summaryView3", getSummaryRating(3));
        sendTextMessage("summaryView4", getSummaryRating(4));
        sendTextMessage("summaryView5", getSummaryRating(5));

        sendVisibilityMessage("speedInfoSetTop", "0");
        sendVisibilityMessage("afterTestButtons", "0");
        sendVisibilityMessage("afterTestSummary", "0");

        // Replaces the timer that beginTest cancelled.
        refreshTimer = new RefreshTimer(1000, 2000, SpdMainActivity.this);
        checkFeedbackPrompt();
        makeItemBundle("t_end");

        // The ad callback is set on the main thread; its onAdDone does nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AdManager.interstitial6.setCallback(new ConnectionStateAdapter() {
                    @Override
                    public void onAdDone(boolean loaded) {
                    }
                });

            }
        });

    }

    /**
     * Rebuilds testData from scratch. It gathers SIM and operator details, Wi-Fi data when Wi-Fi
     * is enabled, build and traffic data, cell data when fine location is granted, signal and
     * memory data, CPU load, location metadata, settings and the ranked server ids. It is called
     * before each result is sent, on Google client connection events, and from
     * ResultUploadTask.onPreExecute. A JSONException leaves the remaining keys unset.
     */
    private void collectTestData() {

        // Reset before the cell helpers, which receive them by value.
        cellId = 0;
        cellLac = 0;

        // End-of-test CPU load; 0.412 becomes 41.
        cpuLoadEnd = Math.round(DeviceInfo.getCpuUsage() * 100F);

        testData = new JSONObject();

        DeviceInfo.putDeviceId(this, testData);
        DeviceInfo.putSubscriberId(this, testData);
        DeviceInfo.putSimOperatorName(this, testData);
        DeviceInfo.putSimOperator(this, testData);
        DeviceInfo.putSimCountryIso(this, testData);
        DeviceInfo.putNetworkOperatorName(this, testData);
        DeviceInfo.putNetworkOperator(this, testData);
        DeviceInfo.putNetworkCountryIso(this, testData);

        // Subscription info needs API 22 (LOLLIPOP_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            DeviceInfo.putSubscriptionInfo(this, testData);
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;

        // Wi-Fi details are read only while Wi-Fi is enabled; otherwise keys "52", "58" and "59"
        // are left out.
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                wifiInfo = wifiManager.getConnectionInfo();
            }
        }

        if (wifiInfo != null) {

            // Called with modes 0, 1 and 2; SignalTimer uses mode 1 to get a level.
            DeviceInfo.getWifiSignal(this, wifiInfo, 0, testData);
            DeviceInfo.getWifiSignal(this, wifiInfo, 1, testData);
            DeviceInfo.getWifiSignal(this, wifiInfo, 2, testData);

            if (testData != null) {

                try {
                    testData.put("52", DeviceInfo.getMacAddress(this, wifiInfo));

                    // getFrequency needs API 21; older API levels record -1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        testData.put("58", wifiInfo.getFrequency());
                    }
                    else {
                        testData.put("58", -1);
                    }

                    testData.put("59", wifiInfo.getLinkSpeed());

                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }


        }

        DeviceInfo.putStringIfPresent(Build.MANUFACTURER, testData, "22");
        DeviceInfo.putStringIfPresent(Build.MODEL, testData, "23");
        DeviceInfo.putTrafficStats(testData);

        // Cell identity is read only when the fine location permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            DeviceInfo.putCellLocation(this, testData, cellId, cellLac);
            DeviceInfo.checkLocationStub(this, testData, cellId, cellLac);
            DeviceInfo.putCellInfo(this, testData, cellId, cellLac);
        }

        // Until the first telephony callback these are 99, the monitor's defaults.
        if (phoneStateMonitor != null) {
            DeviceInfo.putSignalDbm(testData, phoneStateMonitor.signalDbm);
            DeviceInfo.putSignalAsuLevel(testData, phoneStateMonitor.signalAsu);
        }

        DeviceInfo.putNetworkSubType(this, testData);
        DeviceInfo.putTrafficByApp(this, testData);
        DeviceInfo.putIpAddress(testData);
        DeviceInfo.putOsRelease(testData);
        DeviceInfo.putRoamingFlag(this, testData);
        DeviceInfo.putMemoryInfo(this, testData);


        try {

            if (testData != null) {
                testData.put("42", cpuLoadStart);
                testData.put("43", cpuLoadEnd);
                // Average in whole percent, or 0 when no sample was taken, so there is no division
                // by zero.
                if (cpuLoadSamples != 0) {
                    testData.put("44", (cpuLoadSum/cpuLoadSamples) );
                }
                else {
                    testData.put("44", 0 );
                }
                testData.put("48", DeviceInfo.getAppVersionName(getApplicationContext()));

                String serverName = getSelectedServerLabel(false);

                testData.put("49", measurementMethod.equals("1"));
                testData.put("50", serverName);
                testData.put("51", NetworkUtils.getConnectionCount(this));
                // Location metadata is written again from the fields, because the fresh object
                // lacks what the location callbacks wrote into the previous one.
                testData.put("36", locationAge);
                testData.put("37", fixTime);
                testData.put("53", locationSource);
                testData.put("64", mockLocation);

                testData.put("56", summaryRating);
                testData.put("57", summaryRatingAlt);

                testData.put("60", reverseOrder);
                testData.put("61", 0);
                testData.put("62", jitterMs);
                testData.put("63", DeviceInfo.getSimStateCode(this));
                testData.put("65", DeviceInfo.isFirstInstall(this));
                testData.put("66", DeviceInfo.getPermissionFlags(this));
                testData.put("67", connectionCount);
                testData.put("68", DeviceInfo.getOrCreateUuid(this));
                // True when any selectServer lookup in this test resolved to IPv6.
                testData.put("69", ipv6Count > 0);
                testData.put("70", clientIp);

                testData.put("79", DeviceInfo.getBatteryLevel(this));
                testData.put("80", DeviceInfo.isPowerSaveOn(this));
                testData.put("81", SpdMainActivity.inForeground);
                testData.put("82", DeviceInfo.isScreenOn(this));
                testData.put("83", serverFallback);

                if (phoneStateMonitor != null) {
                    testData.put("239", phoneStateMonitor.manualSelection);
                    testData.put("240", phoneStateMonitor.roaming);
                    testData.put("241", phoneStateMonitor.serviceState);
                    testData.put("242", phoneStateMonitor.operatorNumeric);
                }

                testData.put("appid", Integer.valueOf(2).toString());

                // Stored as a string such as "[7,9]", not as a JSON array.
                testData.put("servers_list", buildServersJson());

            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * With the Google client connected and fine location granted, it copies the last known
     * position at once and then requests high-accuracy updates; onLocationChanged stops them after
     * the first one. Without a connected client it uses requestLocationFallback. Without the
     * permission it does nothing.
     */
    private void requestLocationUpdates() {

        Integer permission = null;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permission = 1;
        }

        if (googleApiClient != null && googleApiClient.isConnected() && permission != null) {

            // May return null when no position is cached; the update request below runs either
            // way.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (lastLocation != null) {

                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                accuracy = lastLocation.getAccuracy();

                // getElapsedRealtimeNanos needs API 17; below that, fixTime keeps its previous
                // value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    fixTime = lastLocation.getElapsedRealtimeNanos();
                }

                locationProvider = getLocationProviderCode(lastLocation.getProvider());
                locationSource = 2;

                // isFromMockProvider needs API 18.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mockLocation = lastLocation.isFromMockProvider() ? 1 : 0;
                }
                else {
                    mockLocation = -1;
                }

                locationAge = 0;

                // Also written into the current object, because collectTestData may already have
                // built it.
                if (testData != null) {
                    try {
                        testData.put("36", 0L);
                        testData.put("37", fixTime);
                        testData.put("53", locationSource);
                        testData.put("64", mockLocation);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            LocationRequest locationRequest = new LocationRequest();
            // Updates every 15000 ms, given up after 120000 ms.
            locationRequest.setInterval(baseIntervalMs * 15);
            locationRequest.setExpirationDuration(baseIntervalMs * 120);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            locationRequestTime = System.currentTimeMillis();

            // The activity is the listener, so updates arrive in onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
        else {
            if (permission != null) {
                requestLocationFallback();
            }
        }
    }

    /**
     * Removes updates only when connected, matching the request path.
     */
    private void stopRequestingLocationUpdates() {

        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    /**
     * Returns true only for SUCCESS. For a user-resolvable problem it shows the library's error
     * dialog with request code 10000 and still returns false. googleApiClient then stays null, so
     * location requests go to LocationFixer.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        if (apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.getErrorDialog(this, resultCode, 10000).show();
        }
        return false;
    }

    /**
     * Asks LocationFixer for a position on the main looper, passing whether fine location is
     * granted. It copies the result, or resets the fields when nothing comes back. The callbacks
     * write the same testData keys as the fused path.
     */
    private void requestLocationFallback() {

        final boolean fineLocationGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);

        long now = System.currentTimeMillis();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                LocationFixer locationFixer = new LocationFixer(fineLocationGranted, true);
                locationFixer.requestLocation(SpdMainActivity.this, new LocationFixer.LocationCallback() {

                    @Override
                    public void onNoFix() {

                        // Resets the fields to the no-position values and marks source and mock
                        // flag as -2.
                        SpdMainActivity.this.latitude = 91.0;
                        SpdMainActivity.this.longitude = 181.0;
                        SpdMainActivity.this.accuracy = 0;
                        SpdMainActivity.this.fixTime = 0;
                        SpdMainActivity.this.locationProvider = 0;
                        SpdMainActivity.this.locationSource = -2;
                        SpdMainActivity.this.mockLocation = -2;

                        long now = System.currentTimeMillis();

                        lastLocationTime = now;
                        // now minus now is 0, so fallback results are reported with age 0.
                        locationAge = now - now;

                        if (testData != null) {
                            try {
                                testData.put("36", locationAge);
                                testData.put("37", SpdMainActivity.this.fixTime);
                                testData.put("53", locationSource);
                                testData.put("64", SpdMainActivity.this.mockLocation);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onLocation(double latitude, double longitude, float accuracy, long fixTime, int provider, boolean manual, int mockLocation) {

                        SpdMainActivity.this.latitude = latitude;
                        SpdMainActivity.this.longitude = longitude;
                        SpdMainActivity.this.accuracy = accuracy;
                        SpdMainActivity.this.fixTime = fixTime;
                        SpdMainActivity.this.locationProvider = provider;
                        // Source is 1 for a manual result and 0 otherwise.
                        SpdMainActivity.this.locationSource = manual ? 1 : 0;
                        SpdMainActivity.this.mockLocation = mockLocation;

                        long now = System.currentTimeMillis();

                        lastLocationTime = now;
                        locationAge = now - now;

                        if (testData != null) {
                            try {
                                testData.put("36", locationAge);
                                testData.put("37", SpdMainActivity.this.fixTime);
                                testData.put("53", locationSource);
                                testData.put("64", SpdMainActivity.this.mockLocation);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * True while the privacy, feedback or rate dialog is showing; the start controls ignore clicks
     * then. The server dialog is not checked.
     */
    private boolean isDialogShowing() {
        boolean result = false;

        if (privacyDialog != null && privacyDialog.isShowing()) {
            result = true;
        }
        else if (feedbackDialog != null && feedbackDialog.isShowing()) {
            result = true;
        }
        else if (rateDialog != null && rateDialog.isShowing()) {
            result = true;
        }

        return result;
    }

    private void showRatePrompt() {

    }

    private void hideRatePrompt() {

    }

    /**
     * Counts tests toward the feedback dialog. The first call only marks the dialog shown and
     * requests it at once. Later calls advance the counter modulo the vote interval and request
     * the dialog when it wraps to 0: interval 5 with a stored 4 gives (4 + 1) % 5 = 0. An interval
     * of 0 or less stores -1, and a stored -1 never advances.
     */
    private void checkFeedbackPrompt() {

        int counter = PrefsStore.getTestsCounter(this);
        int interval = PrefsStore.getVoteInterval(getApplicationContext());

        if (PrefsStore.isFeedbackDialogShown(this)) {
            if (interval <= 0) {
                counter = -1;
            }

            if (counter != -1) {
                counter += 1;
                counter %= interval;
            }

            PrefsStore.setTestsCounter(this, counter);

            if (counter == 0) {
                sendStateMessage("feedbackDialog", "");
            }
        }
        else {
            PrefsStore.setFeedbackDialogShown(this, true);
            sendStateMessage("feedbackDialog", "");
        }
    }

    /**
     * Opens both databases, counts the stored tests and closes them again. It then resets the
     * history ordering preference to "date" when it holds one of eight listed keys. onCreate runs
     * it once, guarded by the database-checked flag, and not on a first install.
     */
    private void initStores() {

        resultWriter = new ResultsDatabase(getApplicationContext());
        resultWriter.open();

        testsDatabase = new TestsDatabase(getApplicationContext());
        testsDatabase.open();

        int count = testsDatabase.countTests();

        testsDatabase.close();
        resultWriter.close();

        if (PrefsStore.getOrd(getApplicationContext()).equals("id") || PrefsStore.getOrd(getApplicationContext()).equals("ip") || PrefsStore.getOrd(getApplicationContext()).equals("time") || PrefsStore.getOrd(getApplicationContext()).equals("dt") || PrefsStore.getOrd(getApplicationContext()).equals("dc") || PrefsStore.getOrd(getApplicationContext()).equals("ut") || PrefsStore.getOrd(getApplicationContext()).equals("uc") || PrefsStore.getOrd(getApplicationContext()).equals("lt")) {
            PrefsStore.setOrd(getApplicationContext(), "date");
        }

    }

    /**
     * Joins the ids of the distinct selected servers: ids 7 and 9 give "[7,9]", and no servers
     * give "[]".
     */
    private String buildServersJson() {

        String result = "";

        ArrayList<Server> countryServers = getServerList(true);

        result += "[";

        for (int i=0; i < countryServers.size(); i++) {

            if (i == 0) { result += countryServers.get(i).getId(); }
            else { result += "," + countryServers.get(i).getId(); }

        }

        result += "]";

        return result;
    }

    /**
     * Lists an automatic row with id "-1" followed by every server, checks the current choice, and
     * stores a new choice in preferences and selectedServerId. It does nothing when the id is null
     * or fewer than two servers are known, and shows the dialog only while the activity is not
     * finishing.
     */
    private void showServerPicker() {

        if (selectedServerId == null || serverList == null || serverList.size() <= 1) {
            return;
        }

        final ArrayList<CharSequence> serverRows = new ArrayList<>();
        final ArrayList<CharSequence> serverIds = new ArrayList<>();

        String autoSelectTitle = getResources().getString(R.string.autoselect_txt1);
        String autoSelectDesc = getResources().getString(R.string.autoselect_txt2);

        serverRows.add(Html.fromHtml("<big><b>" + autoSelectTitle + "</b></big><br><small>" + autoSelectDesc + "</small>"));
        serverIds.add("-1");

        int checkedItem = 0;

        for (int i = 0; i < serverList.size(); i++) {
            serverRows.add(Html.fromHtml("<big><b>" + serverList.get(i).getSponsor() + "</b></big><br><small>" + serverList.get(i).getName() + "</small>"));
            serverIds.add(Integer.valueOf(serverList.get(i).getId()).toString());
            // Row 0 is the automatic entry, so server i sits at row i + 1. A selected id matching
            // serverList index 2 checks row 3; no match leaves row 0 checked.
            if (selectedServerId.equals(Integer.valueOf(serverList.get(i).getId()).toString())) {
                checkedItem = i + 1;
            }
        }

        serverDialog = AppSettings.isDarkTheme() ? new Dialog(this, R.style.DialogDark)
                : new Dialog(this, R.style.DialogLight);

        serverDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate((R.layout.custom_list_dialog), null);

        TextView titleView = (TextView) dialogView.findViewById(R.id.customListTitle);
        titleView.setText(getResources().getString(R.string.wybierzSerwerTxt));

        RelativeLayout layoutServer = dialogView.findViewById(R.id.customListServer);
        // The add-server row is hidden, although its click listener is attached.
        if (layoutServer != null) {
            layoutServer.setVisibility(View.GONE);
            layoutServer.setOnClickListener(new OpenServerPageListener());
        }
        ImageView imgServer = dialogView.findViewById(R.id.customListServerImg);
        if (imgServer != null) {
            Drawable plusIcon = getResources().getDrawable(R.drawable.new_plus_icon);
            // mutate gives this drawable its own state, so the tint does not spread to other uses
            // of the resource.
            plusIcon.mutate().setColorFilter(-15256710, PorterDuff.Mode.SRC_IN);
            imgServer.setImageDrawable(plusIcon);

        }
        TextView txtServer = dialogView.findViewById(R.id.customListServerTxt);
        if (txtServer != null) {
            txtServer.setText(Html.fromHtml("<big><b>" + getResources().getString(R.string.add_server_txt1) + "</b></big><br><small>" + getResources().getString(R.string.add_server_txt2) + "</small>"));
        }


        ListView listView = dialogView.findViewById(android.R.id.list);

        int listLayout = R.layout.layout_tool_speed_radio_btn;
        ArrayAdapter adapter = new ArrayAdapter<>(this, listLayout, serverRows);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(checkedItem, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // serverIds and serverRows share positions, so the clicked position maps straight
                // to the id.
                PrefsStore.setTestsServer(SpdMainActivity.this, serverIds.get(position).toString());
                selectedServerId = serverIds.get(position).toString();

                TextView pickServerButton = findViewById(R.id.pickServerButton);

                if (pickServerButton != null) {
                    pickServerButton.setText(getSelectedServerLabel(true));
                }
                if (serverDialog != null) {
                    serverDialog.dismiss();
                }
            }
        });
        ImageView ivClose = (ImageView) dialogView.findViewById(R.id.ivClose);
        // close button on dialog
        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (serverDialog != null)
                    serverDialog.dismiss();
            }
        });
        serverDialog.setCancelable(true);
        serverDialog.setCanceledOnTouchOutside(true);
        serverDialog.setContentView(dialogView);

        if (!isFinishing()) {
            serverDialog.show();

        }

    }

    /**
     * Long toast through the base activity's activeContext.
     */
    private void showToast(CharSequence toastMessage) {
        ToastUtil.showLongToast(activeContext, toastMessage.toString());
    }

    /**
     * Refreshes testData and location when the last position is more than 120000 ms old. While
     * lastLocationTime is still 0, any connection triggers the refresh.
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        if (lastLocationTime + (refreshIntervalMs * 2) < System.currentTimeMillis()) {

            collectTestData();
            requestLocationUpdates();
        }
    }

    /**
     * Same staleness rule, but it goes straight to LocationFixer because the Google client could
     * not connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

        if (lastLocationTime + (refreshIntervalMs * 2) < System.currentTimeMillis()) {

            collectTestData();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestLocationFallback();
            }
        }
    }

    /**
     * Reconnects at once, and onConnected then runs again.
     */
    @Override
    public void onConnectionSuspended(int cause) {

        if (googleApiClient != null) {
            googleApiClient.connect();
        }

    }

    /**
     * Order matters: preferences and animations come before the layout, and the layout before any
     * findViewById and the banner. Handlers are created once and reattached on later creations,
     * results reset to their unmeasured values, views are sized from screen metrics, and the
     * Google client is built only when Play services are available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadPreferences();

        setContentView(R.layout.activity_tool_speed);
        setupToolbar("");
        initBannerAd();

        if (stateHandler == null) {
            stateHandler = new StateHandler(this);
        }
        else {
            stateHandler.setActivity(this);
        }

        if (progressHandler == null) {
            progressHandler = new ProgressHandler(this);
        }
        else {
            progressHandler.setActivity(this);
        }

        if (graphHandler == null) {
            graphHandler = new GraphHandler(this);
        }
        else {
            graphHandler.setActivity(this);
        }

        if (textHandler == null) {
            textHandler = new TextHandler(this);
        }
        else {
            textHandler.setActivity(this);
        }

        if (visibilityHandler == null) {
            visibilityHandler = new VisibilityHandler(this);
        }
        else {
            visibilityHandler.setActivity(this);
        }

        downloadKbps = -1;
        uploadKbps = -1;
        pingMs = -1;
        jitterMs = -1;
        connectionCount = -99;
        downloadBytes = -1;
        uploadBytes = -1;
        downloadFinished = false;
        uploadFinished = false;
        pingFinished = false;
        ispName = "-";
        ipAddress = "-";
        providerName = "-";
        reverseOrder = reverseTestOrder;

        SpeedIndicator speedIndicator = (SpeedIndicator) findViewById(R.id.speed_indicator);

        if (speedIndicator != null) {
            RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(speedIndicator.getLayoutParams());
            // The gauge is a square as wide as the screen, with padding of width / 7 and a bar of
            // width / 25. At 1080 px that gives 154 px padding and a 43 px bar.
            int indicatorSize = getScreenWidth(this) * 100 / 100;
            indicatorParams.width = indicatorSize;
            indicatorParams.height = indicatorSize;
            speedIndicator.setPaddingBottom(indicatorSize / 7);
            speedIndicator.setPaddingTop(indicatorParams.width / 7);
            speedIndicator.setPaddingLeft(indicatorParams.width / 7);
            speedIndicator.setPaddingRight(indicatorParams.width / 7);
            speedIndicator.setBarWidth(indicatorParams.width / 25);
            speedIndicator.setBgWidth(indicatorParams.width / 25);
            indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            indicatorParams.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
            speedIndicator.setBarColor(Color.parseColor("#20DAF6"));
            speedIndicator.setLayoutParams(indicatorParams);
        }

        RelativeLayout speedInfo = (RelativeLayout) findViewById(R.id.speedInfo);
        RelativeLayout.LayoutParams speedInfoParams = new RelativeLayout.LayoutParams(speedInfo.getLayoutParams());
        // The speed info panel is one fifth of the screen height, with side margins of one
        // twentieth of the width.
        speedInfoParams.height = getScreenHeight(this) / 5;
        speedInfoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        speedInfoParams.setMargins(getScreenWidth(this) / 20, 0, getScreenWidth(this) / 20, 0);
        speedInfoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        speedInfoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        speedInfo.setLayoutParams(speedInfoParams);

        LinearLayout bottomSpeedInfo = (LinearLayout) findViewById(R.id.bottomSpeedInfo);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(bottomSpeedInfo.getLayoutParams());
        bottomParams.height = getScreenHeight(this) / 10;
        bottomParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomSpeedInfo.setLayoutParams(bottomParams);

        LinearLayout topSpeedInfo = (LinearLayout) findViewById(R.id.topSpeedInfo);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(topSpeedInfo.getLayoutParams());
        topParams.height = getScreenHeight(this) / 10;
        topParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        topParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topSpeedInfo.setLayoutParams(topParams);

        SpeedGraph downloadGraph = (SpeedGraph) findViewById(R.id.downloadGraph);
        RelativeLayout.LayoutParams downloadGraphParams = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());
        // The graphs start at a twentieth of the screen height; the speedInfo handler later
        // matches them to the jitter row.
        downloadGraphParams.height = getScreenHeight(this) / 20;
        downloadGraphParams.width = getScreenWidth(this) / 5;
        downloadGraphParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downloadGraph.setLayoutParams(downloadGraphParams);
        downloadGraph.setBarColor(Color.parseColor("#20DAF6"));

        SpeedGraph uploadGraph = (SpeedGraph) findViewById(R.id.uploadGraph);
        RelativeLayout.LayoutParams uploadGraphParams = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());
        uploadGraphParams.height = getScreenHeight(this) / 20;
        uploadGraphParams.width = getScreenWidth(this) / 5;
        uploadGraphParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        uploadGraph.setLayoutParams(uploadGraphParams);
        uploadGraph.setBarColor(Color.parseColor("#20DAF6"));

        final ImageView startLottie = (ImageView) findViewById(R.id.imgLottie);
        // The testing animation plays until a server lookup sends the ready state.
        startLottie.setImageDrawable(testingAnimation);
        testingAnimation.start();

        ((ImageView) findViewById(R.id.imgLottie)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while a dialog is open. The image is made unclickable before
                // startTest, so a second tap cannot start another test.
                if (!isDialogShowing()) {
                    startLottie.setClickable(false);
                    startTest();
                }
            }
        });

        LinearLayout afterTestSummary = (LinearLayout) findViewById(R.id.afterTestSummary);
        RelativeLayout.LayoutParams summaryParams = new RelativeLayout.LayoutParams(afterTestSummary.getLayoutParams());
        summaryParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        summaryParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Summary margins are 2/10 of the width at the sides and 2/100 at top and bottom, e.g. 216
        // and 21 px at 1080 px width.
        summaryParams.setMargins(getScreenWidth(this) * 2 / 10, getScreenWidth(this) * 2 / 100, getScreenWidth(this) * 2 / 10, getScreenWidth(this) * 2 / 100);
        summaryParams.addRule(RelativeLayout.BELOW, R.id.speedInfo);
        summaryParams.addRule(RelativeLayout.ABOVE, R.id.afterTestButtons);
        afterTestSummary.setLayoutParams(summaryParams);

        Button selectedServerBtn = (Button) findViewById(R.id.selectedServerBtn);

        if (selectedServerBtn != null) {
            RelativeLayout.LayoutParams serverBtnParams = new RelativeLayout.LayoutParams(selectedServerBtn.getLayoutParams());
            serverBtnParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            serverBtnParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            serverBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            serverBtnParams.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
            serverBtnParams.setMargins(0, 0, 0, getScreenHeight(this) * 7 / 100);
            selectedServerBtn.setLayoutParams(serverBtnParams);
        }

        LinearLayout afterTestButtons = (LinearLayout) findViewById(R.id.afterTestButtons);
        RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(afterTestButtons.getLayoutParams());
        buttonsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        buttonsParams.width = getScreenWidth(this) * 8 / 10;
        buttonsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonsParams.setMargins(0, 0, 0, getScreenHeight(this) * 4 / 100);
        afterTestButtons.setLayoutParams(buttonsParams);

        final Button restartButton = (Button) findViewById(R.id.restartButton);

        if (restartButton != null) {
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isDialogShowing()) {
                        restartButton.setEnabled(false);
                        startTest();
                    }
                }
            });
        }

        TextView pickServerButton = (TextView) findViewById(R.id.pickServerButton);

        if (pickServerButton != null) {
            pickServerButton.setOnClickListener(new PickServerClickListener());
        }

        sendTextMessage("selectServerTxt", getResources().getString(R.string.wybierzSerwerTxt) + ":");
        sendTextMessage("ipTxt", getResources().getString(R.string.ipTxt) + ": " + ipAddress);

        String ispStr;
        if (NetworkUtils.getNetworkName(this).equals("UNKNOWN")) {
            ispStr = getResources().getString(R.string.ispTxt) + ": " + ispName;
        }
        else {
            ispStr = getResources().getString(R.string.ispTxt) + ": " + ispName + " (" + NetworkUtils.getNetworkName(this) + ")";
        }
        sendTextMessage("ispTxt", ispStr);

        // initStores runs once, and only for an install that is not the first.
        if (!DeviceInfo.isFirstInstall(getApplicationContext()) && !PrefsStore.isDatabaseChecked(getApplicationContext())) {
            PrefsStore.setDatabaseChecked(getApplicationContext(), true);
            initStores();
        }

        // Without Play services googleApiClient stays null and location requests use
        // LocationFixer. onStart connects the client.
        if (isPlayServicesAvailable()) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }

        if (PrefsStore.getRatePromptMode(this) == 1 && !PrefsStore.isRatePromptDone(this)) {
            hideRatePrompt();
        }
        else {
            showRatePrompt();
        }
    }

    /**
     * Nulls the static handlers, so later send*Message calls from still-running threads return
     * silently, and drops the timers. BackgroundScheduler is released so a test left mid-way does
     * not keep it paused, and the worker runnables stop chaining after their current sleep. The
     * telephony listener is removed and the stored worker threads are interrupted.
     */
    @Override
    public void onDestroy() {

        progressHandler.removeCallbacks(null);
        graphHandler.removeCallbacks(null);
        textHandler.removeCallbacks(null);
        visibilityHandler.removeCallbacks(null);
        stateHandler = null;
        progressHandler = null;
        graphHandler = null;
        textHandler = null;
        visibilityHandler = null;
        signalTimer = null;
        refreshTimer = null;
        BackgroundScheduler.paused = false;

        if (testsDatabase != null) {
            testsDatabase.close();
        }

        if (resultWriter != null) {
            resultWriter.close();
        }

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateMonitor, PhoneStateListener.LISTEN_NONE);

        try {
            if (uploadThread != null) {
                uploadThread.interrupt();
            }
            if (downloadThread != null) {
                downloadThread.interrupt();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Takes the first fused update and stops further updates, so each request yields one position.
     * Source becomes -1 and age is the time since the request: requested at 1000 ms and delivered
     * at 4200 ms gives 3200. A null location falls back to LocationFixer when permission allows.
     */
    @Override
    public void onLocationChanged(Location location) {

        stopRequestingLocationUpdates();

        if (location != null) {

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fixTime = location.getElapsedRealtimeNanos();
            }

            locationProvider = getLocationProviderCode(location.getProvider());
            locationSource = -1;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mockLocation = location.isFromMockProvider() ? 1 : 0;
            }
            else {
                mockLocation = -1;
            }

            long now = System.currentTimeMillis();

            locationAge = now - locationRequestTime;
            lastLocationTime = now;

            if (testData != null) {
                try {
                    testData.put("36", locationAge);
                    testData.put("37", fixTime);
                    testData.put("53", locationSource);
                    testData.put("64", mockLocation);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }


        }
        else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestLocationFallback();
            }
        }
    }

    /**
     * Marks the activity as in the background, cancels both timers, and dismisses and drops all
     * four dialogs so none outlives the pause.
     */
    @Override
    public void onPause() {

        if (bannerAd != null) {
            bannerAd.pause();
        }

        inForeground = false;

        if (signalTimer != null) {
            signalTimer.timer.cancel();
        }

        if (refreshTimer != null) {
            refreshTimer.timer.cancel();
        }

        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        privacyDialog = null;

        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            feedbackDialog.dismiss();
        }
        feedbackDialog = null;

        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        rateDialog = null;

        if (serverDialog != null && serverDialog.isShowing()) {
            serverDialog.dismiss();
        }
        serverDialog = null;

        super.onPause();
    }

    /**
     * Restarts both timers and restores the toolbar title from whichever screen is visible. When
     * no test runs and no lookup is busy, it reloads server info if that is over 900000 ms old,
     * the network id or type changed, or a reload was requested. A server list change made
     * elsewhere updates the picker label.
     */
    @Override
    public void onResume() {

        if (bannerAd != null) {
            bannerAd.resume();
        }

        inForeground = true;

        signalTimer = new SignalTimer(500, 2000, this);
        refreshTimer = new RefreshTimer(1000, 2000, this);

        RelativeLayout beforeTestLayout = (RelativeLayout) findViewById(R.id.beforeTestLayout);
        LinearLayout afterTestButtons = (LinearLayout) findViewById(R.id.afterTestButtons);
        View speedIndicator = findViewById(R.id.speed_indicator);

        if (beforeTestLayout != null && beforeTestLayout.getVisibility() == View.VISIBLE) {
            setupToolbar(getResources().getString(R.string.speedtest));
        }
        else if (afterTestButtons != null && afterTestButtons.getVisibility() == View.VISIBLE) {
            setupToolbar(getResources().getString(R.string.summaryHeaderTxt));
            sendVisibilityMessage("close_btn", "0");
        }
        else if (speedIndicator != null && speedIndicator.getVisibility() == View.VISIBLE) {
            setupToolbar(getResources().getString(R.string.testingHeaderTxt));
        }

        if (privacyCheckPending) {
            if (DeviceInfo.isFirstInstall(OLOApplication.Companion.getContext()) && !PrefsStore.isPrivacyPolicyDialogShown(this) && PrefsStore.getPolicyWindow(this) == 1) {
                sendStateMessage("privacyPolicyDialog", "show");
            }
            else {
                PrefsStore.setPrivacyPolicyDialogShown(this, true);
            }
        }

        if (!BackgroundScheduler.paused) {
            sendProgressMessage("progress", 0);

            // For example, a last check 16 minutes ago is 960000 ms, over the 900000 ms limit, so
            // ClientInfoTask runs.
            if (!BackgroundScheduler.busy && NetworkUtils.isNetworkAvailable(OLOApplication.Companion.getContext()) && (System.currentTimeMillis() - lastCheckTime > refreshIntervalMs * 15 || !lastNetworkId.equals(NetworkUtils.getNetworkId(getApplicationContext())) || lastNetworkType != NetworkUtils.getNetworkType(getApplicationContext()) || PrefsStore.shouldReloadInit(getApplicationContext()))) {
                PrefsStore.setShouldReloadInit(this, false);
                new ClientInfoTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // The flag is consumed here, so the label is refreshed once per change.
        if (BackgroundScheduler.serverListChanged) {
            BackgroundScheduler.serverListChanged = false;

            TextView pickServerButton = (TextView) findViewById(R.id.pickServerButton);

            if (pickServerButton != null) {
                pickServerButton.setText(getSelectedServerLabel(true));
            }
        }

        if (PrefsStore.isRatePromptDone(this)) {
            showRatePrompt();
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Each message carries one key, and the handler reads every key with a -1000 default, so only
     * the sent key acts. It can be called from any thread; a null handler after onDestroy makes it
     * a no-op.
     */
    public void sendGraphMessage(String key, double value) {

        if (graphHandler == null) return;

        Message msg = graphHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putDouble(key, value);

        msg.setData(b);
        graphHandler.sendMessage(msg);
    }

    /**
     * Values above 100 are capped at 100; negatives pass through and the handler ignores them.
     */
    public void sendProgressMessage(String key, int value) {

        if (progressHandler == null) return;

        Message msg = progressHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt(key, value > 100 ? 100 : value);

        msg.setData(b);
        progressHandler.sendMessage(msg);
    }

    public void sendStateMessage(String key, String value) {

        if (stateHandler == null) return;

        Message msg = stateHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(key, value);

        msg.setData(b);
        stateHandler.sendMessage(msg);
    }

    public void sendTextMessage(String key, String value) {

        if (textHandler == null) return;

        Message msg = textHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(key, value);

        msg.setData(b);
        textHandler.sendMessage(msg);
    }

    public void sendVisibilityMessage(String key, String value) {

        if (visibilityHandler == null) return;

        Message msg = visibilityHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putString(key, value);

        msg.setData(b);
        visibilityHandler.sendMessage(msg);
    }

    /**
     * Receives the result of SingleServerTask. 1 means the manually chosen server answered, so the
     * test begins. Otherwise the choice is reset to automatic in preferences and in
     * selectedServerId, and the test begins on an automatic server with a toast, or an error toast
     * is shown when getServerList returns nothing. Buttons are reset in every case.
     */
    class AutoSwitchCallback implements ResultCallback{

        @Override
        public void onResult(Object result) {

            if (result != null && result.equals(1)) {
                resetButtons();
                if (SpdMainActivity.inForeground) {
                    beginTest();
                }
            }
            else {
                resetButtons();
                PrefsStore.setTestsServer(SpdMainActivity.this,  "-1");
                selectedServerId = "-1";

                if (getServerList(false).size() >= 1) {
                    makeItemBundle("switch_to_auto");
                    showToast(getResources().getString(R.string.switchToAutoTxt));
                    if (SpdMainActivity.inForeground) {
                        beginTest();
                    }
                }
                else {
                    makeItemBundle("conn_err_server_switch_to_auto");
                    showToast(getResources().getString(R.string.brakPolaczeniaSerwerTxt));
                }
            }

        }
    }

    /**
     * Applies visibility changes from Bundle keys on the main thread, parsing each value with
     * Integer.valueOf as a View visibility constant, so a non-numeric value throws. It holds the
     * activity weakly, so a pending message cannot keep a destroyed one alive, and it drops
     * messages once the activity is gone.
     */
    private static class VisibilityHandler extends Handler {
        private WeakReference<SpdMainActivity> activityRef;

        public VisibilityHandler(SpdMainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        /**
         * Called from onCreate when the static handler already exists, to point it at the
         * recreated activity.
         */
        public void setActivity(SpdMainActivity context) {
            activityRef.clear();
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            SpdMainActivity context = activityRef.get();
            if (context == null) return;
            Bundle data = msg.getData();

            String startButton = data.getString("startButton");
            if (startButton != null && startButton.length() > 0) {

                ((ImageView) context.findViewById(R.id.imgLottie)).setVisibility(Integer.valueOf(startButton));

            }

            String ping = data.getString("pingTxt");
            if (ping != null && ping.length() > 0) {

                TextView pingView = ((TextView) context.findViewById(R.id.pingTxt));

                if (pingView != null) {
                    pingView.setVisibility(Integer.valueOf(ping));
                }
            }

            String download = data.getString("downloadTxt");
            if (download != null && download.length() > 0) {

                TextView downloadView = ((TextView) context.findViewById(R.id.downloadTxt));

                if (downloadView != null) {
                    downloadView.setVisibility(Integer.valueOf(download));
                }
            }

            String upload = data.getString("uploadTxt");
            if (upload != null && upload.length() > 0) {

                TextView uploadView = ((TextView) context.findViewById(R.id.uploadTxt));

                if (uploadView != null) {
                    uploadView.setVisibility(Integer.valueOf(upload));
                }
            }

            String speedInfo = data.getString("speedInfo");
            if (speedInfo != null && speedInfo.length() > 0) {

                RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.speedInfo);

                if (layout != null) {
                    layout.setVisibility(Integer.valueOf(speedInfo));

                    // A one-shot layout listener sizes both graphs to the measured height of the
                    // jitter row once layout has run, then removes itself. Before API 16 the
                    // removal method has the older name.
                    final LinearLayout ll = (LinearLayout) context.findViewById(R.id.jitterContent);

                    ViewTreeObserver observer = ll.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            int rowHeight = ll.getMeasuredHeight();

                            View downloadGraph = context.findViewById(R.id.downloadGraph);

                            RelativeLayout.LayoutParams downloadParams = new RelativeLayout.LayoutParams(downloadGraph.getLayoutParams());
                            downloadParams.height = rowHeight;
                            downloadParams.width = SpdMainActivity.getScreenWidth(context)/5;
                            downloadParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            downloadGraph.setLayoutParams(downloadParams);

                            View uploadGraph = context.findViewById(R.id.uploadGraph);

                            RelativeLayout.LayoutParams uploadParams = new RelativeLayout.LayoutParams(uploadGraph.getLayoutParams());
                            uploadParams.height = rowHeight;
                            uploadParams.width = SpdMainActivity.getScreenWidth(context)/5;
                            uploadParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            uploadGraph.setLayoutParams(uploadParams);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                ll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                        }
                    });
                }
            }

            // Moves the panel to the top with a top margin of width / 20; finishTest sends this
            // for the summary screen.
            String speedInfoSetTop = data.getString("speedInfoSetTop");
            if (speedInfoSetTop != null && speedInfoSetTop.length() > 0) {

                RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.speedInfo);

                if (layout != null) {
                    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(layout.getLayoutParams());
                    layoutParams1.height = getScreenHeight(context)/5;
                    layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams1.setMargins(SpdMainActivity.getScreenWidth(context)/20, SpdMainActivity.getScreenWidth(context)/20, SpdMainActivity.getScreenWidth(context)/20, 0);
                    layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layout.setLayoutParams(layoutParams1);
                }
            }

            // Moves the panel back to the bottom; beginTest sends this for the test screen.
            String speedInfoSetBottom = data.getString("speedInfoSetBottom");
            if (speedInfoSetBottom != null && speedInfoSetBottom.length() > 0) {

                RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.speedInfo);

                if (layout != null) {
                    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(layout.getLayoutParams());
                    layoutParams1.height = getScreenHeight(context)/5;
                    layoutParams1.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams1.setMargins(SpdMainActivity.getScreenWidth(context)/20, 0, SpdMainActivity.getScreenWidth(context)/20, 0);
                    layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layout.setLayoutParams(layoutParams1);
                }
            }

            String speedIndicator = data.getString("speed_indicator");
            if (speedIndicator != null && speedIndicator.length() > 0) {

                SpeedIndicator scale = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (scale != null) {
                    scale.setVisibility(Integer.valueOf(speedIndicator));
                }
            }

            String beforeTestLayout = data.getString("beforeTestLayout");
            if (beforeTestLayout != null && beforeTestLayout.length() > 0) {

                RelativeLayout layout = (RelativeLayout) context.findViewById(R.id.beforeTestLayout);

                if (layout != null) {
                    layout.setVisibility(Integer.valueOf(beforeTestLayout));
                }
            }

            // Only "8" acts, clearing the gauge's value text; the visibility itself is not
            // changed.
            String valueTxt = data.getString("value_txt");
            if (valueTxt != null && valueTxt.length() > 0) {

                SpeedIndicator scale = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (scale != null) {
                    if (valueTxt.equals("8")) {
                        scale.setValueText("");
                    }
                }
            }

            String unitTxt = data.getString("unit_txt");
            if (unitTxt != null && unitTxt.length() > 0) {

                SpeedIndicator scale = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (scale != null) {
                    if (unitTxt.equals("8")) {
                        scale.setUnitText("");
                    }
                }
            }

            // "8" hides the gauge circle and "0" shows it; other values do nothing.
            String speedIndicatorCircle = data.getString("speed_indicator_circle");
            if (speedIndicatorCircle != null && speedIndicatorCircle.length() > 0) {

                SpeedIndicator scale = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (scale != null) {
                    if (speedIndicatorCircle.equals("8")) {
                        scale.setShowCircle(false);
                    }
                    else if (speedIndicatorCircle.equals("0")) {
                        scale.setShowCircle(true);
                    }

                }
            }

            String jitterTxt = data.getString("jitterTxt");
            if (jitterTxt != null && jitterTxt.length() > 0) {

                TextView jitterView = ((TextView) context.findViewById(R.id.jitterTxt));

                if (jitterView != null) {
                    jitterView.setVisibility(Integer.valueOf(jitterTxt));
                }
            }

            String afterTestButtons = data.getString("afterTestButtons");
            if (afterTestButtons != null && afterTestButtons.length() > 0) {

                LinearLayout layout = (LinearLayout) context.findViewById(R.id.afterTestButtons);

                if (layout != null) {
                    layout.setVisibility(Integer.valueOf(afterTestButtons));
                }
            }

            String afterTestSummary = data.getString("afterTestSummary");
            if (afterTestSummary != null && afterTestSummary.length() > 0) {

                LinearLayout layout = (LinearLayout) context.findViewById(R.id.afterTestSummary);

                if (layout != null) {
                    layout.setVisibility(Integer.valueOf(afterTestSummary));
                }
            }

            String summaryView1 = data.getString("summaryView1");
            if (summaryView1 != null && summaryView1.length() > 0) {

                View summary = context.findViewById(R.id.summaryView1);

                if (summary != null) {
                    summary.setVisibility(Integer.valueOf(summaryView1));
                }
            }

            String summaryView2 = data.getString("summaryView2");
            if (summaryView2 != null && summaryView2.length() > 0) {

                View summary = context.findViewById(R.id.summaryView2);

                if (summary != null) {
                    summary.setVisibility(Integer.valueOf(summaryView2));
                }
            }

            String summaryView3 = data.getString("summaryView3");
            if (summaryView3 != null && summaryView3.length() > 0) {

                View summary = context.findViewById(R.id.summaryView3);

                if (summary != null) {
                    summary.setVisibility(Integer.valueOf(summaryView3));
                }
            }

            String summaryView4 = data.getString("summaryView4");
            if (summaryView4 != null && summaryView4.length() > 0) {

                View summary = context.findViewById(R.id.summaryView4);

                if (summary != null) {
                    summary.setVisibility(Integer.valueOf(summaryView4));
                }
            }

            String summaryView5 = data.getString("summaryView5");
            if (summaryView5 != null && summaryView5.length() > 0) {

                View summary = context.findViewById(R.id.summaryView5);

                if (summary != null) {
                    summary.setVisibility(Integer.valueOf(summaryView5));
                }
            }

            data.getString("rateProviderLayout");

            data.getString("close_btn");

            data.getString("selectedServerBtn");
        }
    }

    /**
     * Sets texts from Bundle keys on the main thread. Ping, download, upload and jitter pass
     * through Html.fromHtml, so the senders' <big> tags enlarge the number; IP and ISP are set as
     * plain text. Empty strings are ignored, which is why beginTest blanks fields with a space.
     */
    private static class TextHandler extends Handler {
        private WeakReference<SpdMainActivity> activityRef;

        public TextHandler(SpdMainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        public void setActivity(SpdMainActivity context) {
            activityRef.clear();
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            SpdMainActivity context = activityRef.get();
            if (context == null) return;
            Bundle data = msg.getData();

            String ping = data.getString("pingTxt");
            if (ping != null && ping.length() > 0) {

                TextView pingView = ((TextView) context.findViewById(R.id.pingTxt));

                if (pingView != null) {
                    pingView.setText(Html.fromHtml(ping));
                }
            }

            String download = data.getString("downloadTxt");
            if (download != null && download.length() > 0) {

                TextView downloadView = ((TextView) context.findViewById(R.id.downloadTxt));

                if (downloadView != null) {
                    downloadView.setText(Html.fromHtml(download));
                }
            }

            String upload = data.getString("uploadTxt");
            if (upload != null && upload.length() > 0) {

                TextView uploadView = ((TextView) context.findViewById(R.id.uploadTxt));

                if (uploadView != null) {
                    uploadView.setText(Html.fromHtml(upload));
                }
            }

            String value = data.getString("value_txt");
            if (value != null && value.length() > 0) {

                SpeedIndicator speedIndicator = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (speedIndicator != null) {
                    speedIndicator.setValueText(value);
                }
            }

            String unit = data.getString("unit_txt");
            if (unit != null && unit.length() > 0) {

                SpeedIndicator speedIndicator = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (speedIndicator != null) {
                    speedIndicator.setUnitText(unit);
                }
            }

            String jitter = data.getString("jitterTxt");
            if (jitter != null && jitter.length() > 0) {

                TextView jitterView = ((TextView) context.findViewById(R.id.jitterTxt));

                if (jitterView != null) {
                    jitterView.setText(Html.fromHtml(jitter));
                }
            }

            String ipTxt = data.getString("ipTxt");
            if (ipTxt != null && ipTxt.length() > 0) {

                TextView ipView = ((TextView) context.findViewById(R.id.ipTxt));

                if (ipView != null) {
                    ipView.setText(ipTxt);
                }
            }

            String ispTxt = data.getString("ispTxt");
            if (ispTxt != null && ispTxt.length() > 0) {

                TextView ispView = ((TextView) context.findViewById(R.id.ispTxt));

                if (ispView != null) {
                    ispView.setText(ispTxt);
                }
            }

            // The toolbar changes only while the activity is in the foreground.
            String header = data.getString("headerTxt");
            if (header != null && header.length() > 0 && inForeground) {
                context.setupToolbar(header);
            }

            String summaryView1 = data.getString("summaryView1");
            if (summaryView1 != null && summaryView1.length() > 0) {

                SummaryView summary = (SummaryView)context.findViewById(R.id.summaryView1);

                if (summary != null) {
                    // The value is a rating string from getSummaryRating, parsed to an int.
                    summary.setRating(1, Integer.valueOf(summaryView1));
                }
            }

            String summaryView2 = data.getString("summaryView2");
            if (summaryView2 != null && summaryView2.length() > 0) {

                SummaryView summary = (SummaryView)context.findViewById(R.id.summaryView2);

                if (summary != null) {
                    summary.setRating(2, Integer.valueOf(summaryView2));
                }
            }

            String summaryView3 = data.getString("summaryView3");
            if (summaryView3 != null && summaryView3.length() > 0) {

                SummaryView summary = (SummaryView)context.findViewById(R.id.summaryView3);

                if (summary != null) {
                    summary.setRating(3, Integer.valueOf(summaryView3));
                }
            }

            String summaryView4 = data.getString("summaryView4");
            if (summaryView4 != null && summaryView4.length() > 0) {

                SummaryView summary = (SummaryView)context.findViewById(R.id.summaryView4);

                if (summary != null) {
                    summary.setRating(4, Integer.valueOf(summaryView4));
                }
            }

            String summaryView5 = data.getString("summaryView5");
            if (summaryView5 != null && summaryView5.length() > 0) {

                SummaryView summary = (SummaryView)context.findViewById(R.id.summaryView5);

                if (summary != null) {
                    summary.setRating(5, Integer.valueOf(summaryView5));
                }
            }

            String shareButton = data.getString("shareButton");
            if (shareButton != null && shareButton.length() > 0) {

                Button sb = (Button)context.findViewById(R.id.shareButton);

                LinearLayout layout = (LinearLayout) context.findViewById(R.id.afterTestButtons);

                if (sb != null && layout != null) {

                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(layout.getLayoutParams());

                    layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    // "1" gives a row 8/10 of the screen width and anything else 4/10, i.e. 864 or
                    // 432 px at 1080 px. The share button itself is hidden in both cases.
                    layoutParams2.width =  (Integer.valueOf(shareButton).intValue() == 1 ? 8 * getScreenWidth(context) : 4 * getScreenWidth(context))/10;

                    sb.setVisibility(View.GONE);
                    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams2.setMargins(0, 0, 0, SpdMainActivity.getScreenHeight(context)*4/100);
                    layout.setLayoutParams(layoutParams2);
                }
            }

            data.getString("providerRatingTxt");

            String selectedServerBtn = data.getString("selectedServerBtn");
            if (selectedServerBtn != null && selectedServerBtn.length() > 0) {

                Button btn = ((Button) context.findViewById(R.id.selectedServerBtn));

                if (btn != null) {
                    btn.setText(selectedServerBtn);
                }
            }

            data.getString("selectServerTxt");
        }
    }

    /**
     * Applies gauge and graph updates. -1000 is the default that means a key was absent.
     */
    private static class GraphHandler extends Handler {
        private WeakReference<SpdMainActivity> activityRef;

        public GraphHandler(SpdMainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        public void setActivity(SpdMainActivity context) {
            activityRef.clear();
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            SpdMainActivity context = activityRef.get();
            if (context == null) return;
            Bundle data = msg.getData();

            double speed = data.getDouble("angle", -1000);
            // Any value other than -1000, including 0, sets the gauge angle.
            if (speed != -1000) {

                SpeedIndicator speedIndicator = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (speedIndicator != null) {
                    speedIndicator.setSpeedAngle(speed);
                }
            }

            double downloadSpeed = data.getDouble("download_graph", -1000);

            if (downloadSpeed != -1000) {
                SpeedGraph graph = ((SpeedGraph) context.findViewById(R.id.downloadGraph));

                if (graph != null) {
                    graph.addSample(downloadSpeed);
                }
            }

            double downloadClean = data.getDouble("download_graph_clean", -1000);
            // Clears only for exactly 0; an absent key reads -1000 and is skipped.
            if (downloadClean == 0) {
                SpeedGraph graph = ((SpeedGraph) context.findViewById(R.id.downloadGraph));

                if (graph != null) {
                    graph.clear();
                }
            }

            double uploadSpeed = data.getDouble("upload_graph", -1000);

            if (uploadSpeed != -1000) {
                SpeedGraph graph = ((SpeedGraph) context.findViewById(R.id.uploadGraph));

                if (graph != null) {
                    graph.addSample(uploadSpeed);
                }
            }

            double uploadClean = data.getDouble("upload_graph_clean", -1000);
            if (uploadClean == 0) {
                SpeedGraph graph = ((SpeedGraph) context.findViewById(R.id.uploadGraph));

                if (graph != null) {
                    graph.clear();
                }
            }

            double mode = data.getDouble("mode", -1000);
            if (mode != -1000) {

                SpeedIndicator speedIndicator = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (speedIndicator != null) {
                    // Mode is truncated to an int. The phases send 0, 1 and 2, and beginTest sends
                    // -1.
                    speedIndicator.setMode(Double.valueOf(mode).intValue());
                }
            }

            double layout = data.getDouble("layout", -1000);
            // Repeats the gauge sizing from onCreate and places the server button above the speed
            // panel.
            if (layout != -1000) {

                SpeedIndicator speedIndicator = ((SpeedIndicator) context.findViewById(R.id.speed_indicator));

                if (speedIndicator != null) {
                    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(speedIndicator.getLayoutParams());
                    layoutParams1.height = 100 * SpdMainActivity.getScreenWidth(context)/100;
                    layoutParams1.width = 100 * SpdMainActivity.getScreenWidth(context)/100;
                    speedIndicator.setPaddingBottom(layoutParams1.width/7);
                    speedIndicator.setPaddingTop(layoutParams1.width/7);
                    speedIndicator.setPaddingLeft(layoutParams1.width/7);
                    speedIndicator.setPaddingRight(layoutParams1.width/7);
                    speedIndicator.setBarWidth(layoutParams1.width/25);
                    speedIndicator.setBgWidth(layoutParams1.width/25);
                    layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams1.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
                    speedIndicator.setLayoutParams(layoutParams1);
                }

                Button selectServerButton = (Button)context.findViewById(R.id.selectedServerBtn);

                if (selectServerButton != null) {

                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(selectServerButton.getLayoutParams());

                    layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams2.addRule(RelativeLayout.ABOVE, R.id.speedInfo);
                    selectServerButton.setLayoutParams(layoutParams2);

                }
            }

        }
    }

    /**
     * Forwards the "progress" value to the gauge; a missing key reads -1 and is skipped.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<SpdMainActivity> activityRef;

        public ProgressHandler(SpdMainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        public void setActivity(SpdMainActivity context) {
            activityRef.clear();
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            SpdMainActivity context = activityRef.get();
            if (context == null) return;
            SpeedIndicator speedIndicator = (SpeedIndicator) context.findViewById(R.id.speed_indicator);
            Bundle data = msg.getData();

            int progress = data.getInt("progress", -1);
            if (progress >= 0 && speedIndicator != null) {
                speedIndicator.setProgress(progress);
            }
        }
    }

    /**
     * Switches the start controls between the "testing" state, sent when a server lookup starts,
     * and the "ready" state, sent when one ends. Other values of "start_values" do nothing.
     */
    private static class StateHandler extends Handler {

        private WeakReference<SpdMainActivity> activityRef;

        public StateHandler(SpdMainActivity context) {
            activityRef = new WeakReference<>(context);
        }

        public void setActivity(SpdMainActivity context) {
            activityRef.clear();
            activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {

            if (activityRef == null) return;

            SpdMainActivity context = activityRef.get();

            if (context == null) return;

            Bundle data = msg.getData();

            String testStatus = data.getString("start_values");

            TextView pickServerButton;

            String startText;

            // Testing state: loops the testing animation, disables the start image and restart
            // button, shows the loading label, and replaces the server link with "..." without
            // underline.
            if (testStatus != null && testStatus.equals("testing")) {

                ImageView imgLottie = (ImageView)context.findViewById(R.id.imgLottie);

                imgLottie.setImageDrawable(context.testingAnimation);

                if (imgLottie != null) {
                    imgLottie.setImageDrawable(context.testingAnimation);
                    imgLottie.setClickable(false);
                    context.testingAnimation.start();
                }

                Button btn = ((Button)context.findViewById(R.id.restartButton));
                if (btn != null) {
                    btn.setEnabled(false);
                    btn.setText(context.getResources().getString(R.string.loadingTxt));
                    btn.setTextColor(Color.parseColor("#121212"));
                }

                pickServerButton = ((TextView)context.findViewById(R.id.pickServerButton));

                // Without the picker view, the remaining updates are skipped.
                if (pickServerButton == null) return;

                startText = "...";

                pickServerButton.setEnabled(false);
                pickServerButton.setText(startText);
                pickServerButton.setTextColor(Color.parseColor("#121212"));
                pickServerButton.setPaintFlags(pickServerButton.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
            }
            else if (testStatus != null && testStatus.equals("ready")) {

                ImageView imgLottie = (ImageView)context.findViewById(R.id.imgLottie);
                if (imgLottie != null) {

                    imgLottie.setImageDrawable(context.readyAnimation);
                    imgLottie.setClickable(true);
                    context.readyAnimation.start();

                }

                Button btn = ((Button)context.findViewById(R.id.restartButton));
                if (btn != null) {
                    btn.setEnabled(true);
                    btn.setText(context.getResources().getString(R.string.testAgainTxt));
                    btn.setTextColor(Color.parseColor("#FFFFFF"));
                }

                pickServerButton = ((TextView)context.findViewById(R.id.pickServerButton));

                if (pickServerButton == null) return;

                startText = context.getSelectedServerLabel(true);

                pickServerButton.setEnabled(true);
                pickServerButton.setText(startText);
                pickServerButton.setTextColor(context.getResources().getColor(R.color.colorBlue));
                pickServerButton.setPaintFlags(pickServerButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }

        }
    }

    /**
     * Drives the gauge from a Timer thread while a test runs. Each tick checks the phases in
     * order: latency until LatencyProbe stops or pingFinished is set, then download while
     * DownloadTest is active and unfinished, then upload likewise. Otherwise it idles between
     * phases and cancels once BackgroundScheduler is released. Views change only through the
     * send*Message handlers.
     */
    private class ProgressTimer {

        Timer timer;

        /**
         * Tick count shared by the text throttle (every 7th tick, about 105 ms at 15 ms) and the
         * graph sampling.
         */
        private long tickCount = 0;

        public ProgressTimer(int delay, int refreshInterval,SpdMainActivity context) {

            timer = new Timer();
            timer.scheduleAtFixedRate(new UpdateTask(), delay, refreshInterval);

            this.tickCount = 0;

        }

        private class UpdateTask extends TimerTask {

            @Override
            public void run() {
                tickCount += 1;

                // Latency is over once LatencyProbe is stopped or PingRunnable has set
                // pingFinished.
                if (LatencyProbe.stopped || SpdMainActivity.this.pingFinished) {

                    if (!DownloadTest.paused && !SpdMainActivity.this.downloadFinished) {

                        // No updates once the phase has passed its limit.
                        if (!DownloadTest.isWithinLimit()) {
                            return;
                        }

                        if (optimizeData) {
                            DownloadTest.adjustLimit();
                        }

                        double maxTestTime = DownloadTest.timeLimit;
                        // The first 15 % of the limit is a ramp: 1350 ms of 9000. At 675 ms the
                        // ratio is 0.5, so both the gauge score and the shown speed are halved.
                        double maxTestTimeRating = 0.15 * maxTestTime;
                        long elapsedTime = DownloadTest.stats.getElapsedTime();

                        // Sampled once per test, at 90 % of the limit: 8100 ms of 9000.
                        if (SpdMainActivity.this.connectionCount == -99 && elapsedTime >= 0.9 * maxTestTime) {
                            SpdMainActivity.this.connectionCount = NetworkUtils.getConnectionCount(SpdMainActivity.this);
                        }

                        double elapsed = elapsedTime;
                        double score = DownloadTest.stats.getRating();
                        double speedKbps;

                        // scale values down during the ramp-up phase
                        if (elapsed < maxTestTimeRating) {
                            double ratio = elapsed / maxTestTimeRating;
                            score = score * ratio;
                            speedKbps = DownloadTest.stats.computeSpeed() * ratio;
                        }
                        else {
                            speedKbps = DownloadTest.stats.computeSpeed();
                        }

                        // Percent of the phase elapsed; 4500 of 9000 ms gives 50.
                        sendProgressMessage("progress", Double.valueOf(elapsed * 100.0 / maxTestTime).intValue());

                        // Two decimals with a '.' separator whatever the locale; the Kbps text has
                        // no decimals.
                        DecimalFormat df = new DecimalFormat("0.00");
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                        otherSymbols.setDecimalSeparator('.');
                        df.setDecimalFormatSymbols(otherSymbols);

                        DecimalFormat dfInt = new DecimalFormat("#");

                        long unit = SpdMainActivity.speedUnit;

                        // Unit 0 shows integer Kbps and unit 1 shows Mbps as speedKbps / 1000, so
                        // 12345 Kbps shows "12.35".
                        if (unit == 0) { //Kbps
                            sendGraphMessage("angle", score);
                            if (tickCount%7 == 0) {
                                sendTextMessage("unit_txt", getResources().getString(R.string.kbpsTxt));
                                sendTextMessage("value_txt", dfInt.format(speedKbps));
                            }
                        }
                        else if (unit == 1) { //Mbps
                            sendGraphMessage("angle", score);
                            if (tickCount%7 == 0) {
                                sendTextMessage("unit_txt", getResources().getString(R.string.mbpsTxt));
                                sendTextMessage("value_txt", df.format(speedKbps/1000.0));
                            }
                        }

                        // A graph point is added every xFactor ticks. A 9000 ms limit gives 9000 /
                        // 450 - 1 = 19 ticks (about 285 ms), and 13000 ms gives 28 - 1 = 27. The
                        // upload limit is used for the download phase too.
                        int xFactor = (int)Math.floor(UploadTask.timeLimitMs/450) - 1;

                        // Points are added only once bytes have arrived.
                        if (tickCount%xFactor == 0 && DownloadTest.getBytesReceived() > 0) {
                            sendGraphMessage("download_graph", speedKbps);
                        }

                    }
                    else if (!UploadTask.stopped && !SpdMainActivity.this.uploadFinished) {
                        if (!UploadTask.hasTimeLeft()) {
                            return;
                        }

                        if (optimizeData) {
                            UploadTask.adjustTimeout();
                        }

                        double maxTestTime = UploadTask.timeLimitMs;
                        // Upload ramps over 30 % of its limit: 2700 ms of 9000.
                        double maxTestTimeRating = 0.3 * maxTestTime;
                        double elapsedTime = UploadTask.stats.getElapsedMillis();

                        double score = UploadTask.stats.getSpeedScore();
                        double speedKbps;

                        // scale values down during the ramp-up phase
                        if (elapsedTime < maxTestTimeRating) {
                            double ratio = elapsedTime / maxTestTimeRating;
                            score = score * ratio;
                            speedKbps = UploadTask.stats.getSpeed() * ratio;
                        }
                        else {
                            speedKbps = UploadTask.stats.getSpeed();
                        }

                        sendProgressMessage("progress", Double.valueOf(elapsedTime * 100.0 / maxTestTime).intValue());

                        DecimalFormat df = new DecimalFormat("0.00");
                        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                        otherSymbols.setDecimalSeparator('.');
                        df.setDecimalFormatSymbols(otherSymbols);

                        DecimalFormat dfInt = new DecimalFormat("#");

                        long unit = SpdMainActivity.speedUnit;

                        if (unit == 0) { //Kbps
                            sendGraphMessage("angle", score);
                            if (tickCount%7 == 0) {
                                sendTextMessage("unit_txt", getResources().getString(R.string.kbpsTxt));
                                sendTextMessage("value_txt", dfInt.format(speedKbps));
                            }
                        }
                        else if (unit == 1) { //Mbps
                            sendGraphMessage("angle", score);
                            if (tickCount%7 == 0) {
                                sendTextMessage("unit_txt", getResources().getString(R.string.mbpsTxt));
                                sendTextMessage("value_txt", df.format(speedKbps/1000.0));
                            }
                        }

                        int xFactor = (int)Math.floor(UploadTask.timeLimitMs/450) - 1;

                        if (tickCount%xFactor == 0 && UploadTask.getTotalBytes() > 0) {
                            sendGraphMessage("upload_graph", speedKbps);
                        }
                    }
                    else {
                        // While BackgroundScheduler is still paused, which covers the gap between
                        // phases, the timer keeps ticking without updates. After finishTest
                        // releases it, the timer ends.
                        if (!BackgroundScheduler.paused) {
                            timer.cancel();
                        }
                    }
                }
                else {
                    // Latency phase: progress comes from the probe's stats, and every 7th tick
                    // shows the current jittered latency in ms.
                    sendProgressMessage("progress", (Double.valueOf(LatencyProbe.stats.getProgress())).intValue());

                    if (tickCount%7 == 0) {
                        sendTextMessage("unit_txt", getResources().getString(R.string.msTxt));
                        sendTextMessage("value_txt", Long.valueOf(LatencyProbe.stats.getJitteredLatency()).toString());
                    }

                }
            }
        }
    }

    /**
     * Ranks the shared server list. It records the client's IPv6 address if the lookup gives one,
     * marks every server unreachable with latency 99999, sorts by rank then distance, pings the
     * first ten concurrently and waits up to 3000 ms. It then re-sorts by rank, latency and
     * distance. The result is 1 when any server is reachable, else 0.
     */
    public class ServerListTask extends AsyncTask<Void, Void, Integer> {

        ResultCallback callback;
        private final WeakReference<SpdMainActivity> activityRef;

        public ServerListTask(ResultCallback callback, SpdMainActivity context){
            this.callback = callback;
            activityRef = new WeakReference<>(context);
        }

        @Override
        public Integer doInBackground(Void... params) {

            // A cleared reference means the activity is gone, and the task reports 0.
            if (activityRef == null) { //activity closed
                return 0;
            }

            SpdMainActivity reference = activityRef.get();

            if (reference == null) { //activity closed
                return 0;
            }

            String lookedUpIp = null;

            if (NetworkUtils.isNetworkAvailable(reference)) {
                lookedUpIp = SpeedtestApi.fetchUrl(SpeedtestApi.ipLookupUrl);
            }

            // Only an IPv6 address under 100 characters is kept; anything else, including an IPv4
            // answer, stores an empty string.
            if (lookedUpIp != null && lookedUpIp.length() < 100 && IpAddressValidator.getInstance().isValidIpv6(lookedUpIp)) {
                reference.clientIp = lookedUpIp;
            }
            else {
                reference.clientIp = "";
            }

            Integer result = 0;

            // Every server starts unreachable with latency 99999, so only servers that answer this
            // round rank well.
            if (serverList != null) {
                for (int i = 0; i < serverList.size(); i++) {
                    serverList.get(i).setLatency(99999.0);
                    serverList.get(i).setReachable(false);
                }
            }

            // Sorting first makes the ten pinged servers the highest-ranked and nearest ones.
            Collections.sort(serverList, new ByScoreComparator());

            final int serverCount = serverList.size();
            final List<PingTest> pingTests = new ArrayList<>();

            final List<java.lang.Thread> threads = new ArrayList<>();

            int pingCount = serverCount;

            // At most ten pings. With 25 servers, the 15 after the sort stay unreachable, and
            // selectServer skips them in automatic mode.
            if (pingCount > 10) {
                pingCount = 10;
            }

            for (int i = 0; i < pingCount; i++) {
                pingTests.add(new PingTest(serverList.get(i), reference));
                threads.add(new java.lang.Thread(pingTests.get(pingTests.size() - 1)));
            }

            for (int i = 0; i < threads.size(); i++) {
                if (threads.get(i) != null) {
                    threads.get(i).start();
                }
            }

            long timeStart = System.currentTimeMillis();

            // wait for results
            while (!reference.allPingsFinished(pingTests) && System.currentTimeMillis() - timeStart < 3000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Final order: rank descending, then latency ascending, then distance ascending.
            Collections.sort(serverList, new ByScoreAndPingComparator());


            if (BackgroundScheduler.logEnabled) {
                for (int i = 0; i < serverList.size(); i++) {

                    Server server = serverList.get(i);

                    if (BackgroundScheduler.logEnabled) {
                        new StringBuilder().append("server host: ").append(server.getLocation()).append(" dist: ").append(server.getDistance()).append(" ping: ").append(server.getLatency()).append(" assign: ").append(server.getRank());
                    }
                    if (i < 5) {
                        if (BackgroundScheduler.logEnabled) {
                            new StringBuilder().append("TEST SERVER: ").append(server.getSponsor()).append(" ").append(server.getName());
                        }
                    }
                }
            }

            int serversChecked = 0;

            for (int i = 0; i < serverList.size(); i++) {
                if (serverList.get(i).isReachable()) {
                    serversChecked += 1;
                }
            }

            if (serversChecked > 0) {
                result = 1;
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {

            // Clears the busy flag that ClientInfoTask set, so refreshes may run again, and
            // returns the start controls to ready.
            BackgroundScheduler.busy = false;

            callback.onResult(result);

            if (activityRef != null) {
                SpdMainActivity reference = activityRef.get();
                if (reference != null) {
                    reference.sendStateMessage("start_values", "ready");
                }
            }


        }

        @Override
        public void onPreExecute() {
        }


        /**
         * Compares q2 with q1 on rank so higher ranks sort first; a rank-1 server precedes a
         * rank-0 one whatever its latency.
         */
        class ByScoreAndPingComparator implements Comparator<Server> {
            @Override
            public int compare(Server q1, Server q2) {
                int rc = Double.compare(q2.getRank(), q1.getRank());
                if (rc == 0) {
                    rc = Double.compare(q1.getLatency(), q2.getLatency());
                }
                if (rc == 0) {
                    rc = Double.compare(q1.getDistance(), q2.getDistance());
                }
                return rc;
            }
        }

        /**
         * Same rank order, then nearest first.
         */
        class ByScoreComparator implements Comparator<Server> {
            @Override
            public int compare(Server q1, Server q2) {
                int rc = Double.compare(q2.getRank(), q1.getRank());
                if (rc == 0) {
                    rc = Double.compare(q1.getDistance(), q2.getDistance());
                }
                return rc;
            }
        }
    }

    /**
     * Pings only selectServer(0), which is the manually chosen server when startTest uses this
     * task. It marks the server unreachable first, so its reachability reflects this ping alone.
     * It waits up to 3000 ms and returns 1 when the server answered, else 0. Busy and the testing
     * state are set before, and busy is cleared and ready set after.
     */
    public class SingleServerTask extends AsyncTask<Void, Void, Integer> {

        ResultCallback callback;
        private final WeakReference<SpdMainActivity> activityRef;

        public SingleServerTask(ResultCallback callback, SpdMainActivity context){
            this.callback = callback;
            activityRef = new WeakReference<>(context);
        }

        @Override
        public Integer doInBackground(Void... params) {

            if (activityRef == null) { //activity closed
                return 0;
            }

            SpdMainActivity reference = activityRef.get();

            if (reference == null) { //activity closed
                return 0;
            }

            Integer result = 0;


            Server server = reference.selectServer(0);
            server.setLatency(99999.0);
            server.setReachable(false);

            PingTest pingTest = new PingTest(server, reference);

            Thread pingThread = new Thread(pingTest);
            pingThread.start();

            long timeStart = System.currentTimeMillis();

            // wait for results
            while (pingTest.running && System.currentTimeMillis() - timeStart < 3000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (server.isReachable()) {
                result = 1;
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            BackgroundScheduler.busy = false;

            callback.onResult(result);

            if (activityRef != null) {
                SpdMainActivity reference = activityRef.get();
                if (reference != null) {

                    reference.sendStateMessage("start_values", "ready");
                }
            }
        }

        @Override
        public void onPreExecute() {
            BackgroundScheduler.busy = true;
            if (activityRef != null) {
                SpdMainActivity reference = activityRef.get();
                if (reference != null) {
                    reference.sendStateMessage("start_values", "testing");
                }
            }
        }
    }

    /**
     * Samples CPU load and signal quality on a Timer thread every 2000 ms after a 500 ms delay.
     * CPU samples accumulate only while BackgroundScheduler.paused is true, as it is during a
     * test. The quality feeds signalScore from the Wi-Fi or mobile scale, chosen by network type.
     * It cancels itself once the activity is gone or in the background.
     */
    private static class SignalTimer {

        Timer timer;
        private final WeakReference<SpdMainActivity> activityRef;
        WifiManager wifiManager;

        public SignalTimer(int delay, int refreshInterval, SpdMainActivity context) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new SignalTask(), delay, refreshInterval);
            activityRef = new WeakReference<>(context);
            if (activityRef != null) {
                Activity reference = activityRef.get();
                if (reference != null) {
                    this.wifiManager = (WifiManager) reference.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
            }
        }


        private class SignalTask extends TimerTask {

            @Override
            public void run() {

                if (activityRef != null) {

                    Activity reference = activityRef.get();

                    if (reference != null) {

                        int wifiLevel = -1;

                        // Same percent rounding as beginTest.
                        int cpuLoad = Math.round(DeviceInfo.getCpuUsage() * 100F);

                        if (BackgroundScheduler.paused) {
                            SpdMainActivity.cpuLoadSum += cpuLoad;
                            SpdMainActivity.incrementCpuLoadSamples();
                        }

                        if (wifiManager != null && wifiManager.isWifiEnabled()) {

                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                            if (wifiInfo != null) {
                                wifiLevel = DeviceInfo.getWifiSignal(reference.getApplicationContext(), wifiInfo, 1, null);
                            }
                        }

                        int wifiQuality = 0;
                        int mobileQuality;

                        if (phoneStateMonitor != null) {

                            // The ASU level converted to a percent; it is used only to decide the
                            // level-4 case.
                            int percent = DeviceInfo.toSignalPercent(phoneStateMonitor.signalAsu, OLOApplication.Companion.getContext());

                            mobileQuality = 5;

                            // Levels above 5 map to 5 and negative levels to 0: level 7 gives 5,
                            // level -1 gives 0.
                            int outOfRangeQuality = phoneStateMonitor.signalLevel > 5 ? 5 : 0;

                            int level = phoneStateMonitor.signalLevel;

                            if (level >= 0 && level <= 5) {
                                // level 4 with a strong signal is promoted to 5
                                if (level != 4 || percent < 40) {
                                    // The threshold is 40 %: level 4 at 30 % stays 4, while at 60
                                    // % mobileQuality keeps its preset 5.
                                    mobileQuality = level;
                                }
                            }
                            else {
                                mobileQuality = outOfRangeQuality;
                            }
                        }
                        else {
                            mobileQuality = 0;
                        }

                        if (wifiLevel >= 0) {
                            // Wi-Fi quality from the level percent: below 50 gives 1, 50 to 79
                            // gives 2, and 80 or more gives 3, so 65 gives 2. With no reading it
                            // stays 0.
                            wifiQuality = wifiLevel >= 50 ? (wifiLevel < 80 ? 2 : 3) : 1;
                        }

                        if (NetworkUtils.isNetworkAvailable(OLOApplication.Companion.getContext())) {

                            int connectionType = NetworkUtils.getNetworkType(OLOApplication.Companion.getContext());
                            // Network types 2 and 3 take the mobile quality and any other type the
                            // Wi-Fi quality. Without a network, signalScore keeps its last value.
                            if (connectionType != 3 && connectionType != 2) {
                                SpdMainActivity.signalScore = wifiQuality;
                            }
                            else {
                                SpdMainActivity.signalScore = mobileQuality;
                            }
                        }

                        // Returning keeps the timer running. Falling through, with the activity
                        // gone or in the background, cancels it.
                        if (inForeground) {
                            return;
                        }
                    }
                }

                timer.cancel();
            }
        }
    }

    /**
     * Posts device stats. A stat id with an ISP name swaps summary views 2 and 4 for the provider
     * layout; anything else, including no network, keeps views 2 and 4.
     */
    private static class DeviceStatsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Values are copied at construction, so the background post uses the state at the end of
         * the test.
         */
        private final WeakReference<SpdMainActivity> activityRef;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int locationProvider;
        private final int pingMs;
        private final int downloadKbps;
        private final int uploadKbps;
        private final String testDataJson;
        private final String countryCode;
        private final boolean submitResult;

        DeviceStatsTask(SpdMainActivity activity, double longitude, double latitude, double accuracy, int locationProvider, int pingMs, int downloadKbps, int uploadKbps, String testDataJson, String countryCode, boolean submitResult) {
            this.activityRef = new WeakReference<>(activity);
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.locationProvider = locationProvider;
            this.pingMs = pingMs;
            this.downloadKbps = downloadKbps;
            this.uploadKbps = uploadKbps;
            this.testDataJson = testDataJson;
            this.countryCode = countryCode;
            this.submitResult = submitResult;
        }

        /**
         * Posts on a worker thread and picks the summary layout from the response. It also writes
         * statId and ratingProvider on the activity. View changes go through the visibility
         * handler because views may only be touched on the main thread.
         */
        @Override
        public Void doInBackground(Void... urls) {

            if (activityRef == null) {
                return null;
            }

            SpdMainActivity reference = activityRef.get();

            if (reference == null) {
                return null;
            }

            String response = null;

            if (NetworkUtils.isNetworkAvailable(OLOApplication.Companion.getContext())) {
                response = SpeedtestApi.postDeviceStats(longitude, latitude, accuracy, locationProvider, 2, pingMs, downloadKbps, uploadKbps, testDataJson, countryCode, submitResult, 0, DeviceInfo.getDeviceUniqueId(reference));
            }

            if (response != null && !response.equals("error")) {

                int statId = SpeedtestApi.parseStatId(response);
                String ispMatch = SpeedtestApi.parseIsp(response);

                reference.statId = statId;
                reference.ratingProvider = ispMatch;

                // A stat id other than -1 together with a non-empty ISP shows the provider layout
                // in place of views 2 and 4.
                if (statId != -1 && !TextUtils.isEmpty(ispMatch)) {
                    reference.sendVisibilityMessage("summaryView2", "8");
                    reference.sendVisibilityMessage("summaryView4", "8");
                    reference.sendVisibilityMessage("rateProviderLayout", "0");
                }
                else {
                    reference.sendVisibilityMessage("summaryView2", "0");
                    reference.sendVisibilityMessage("summaryView4", "0");
                    reference.sendVisibilityMessage("rateProviderLayout", "8");
                }
                return null;
            }

            reference.sendVisibilityMessage("summaryView2", "0");
            reference.sendVisibilityMessage("summaryView4", "0");
            reference.sendVisibilityMessage("rateProviderLayout", "8");

            return null;
        }


        @Override
        public void onPostExecute(Void result) {

            if (activityRef != null) {
                SpdMainActivity reference = activityRef.get();
            }

        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Posts one phase result (latency, download or upload) in the background when a network is
     * available; the response is ignored.
     */
    private static class ResultUploadTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<SpdMainActivity> activityRef;
        private final String testType;
        private final String countryCode;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int locationProvider;
        private final long startTime;
        private final int appId;
        private final int value;
        private final long size;
        private final boolean failureFlag;
        private final int threadCount;
        private final String osVersion;
        private final int versionCode;
        private final String testDataJson;
        private final int serverFallback;

        /**
         * All values are captured at construction; testDataJson is the string the caller built
         * before execute.
         */
        ResultUploadTask(SpdMainActivity activity, String testType, String countryCode, double longitude, double latitude, double accuracy, int locationProvider, long startTime, int appId, int value, long size, boolean failureFlag, int threadCount, String osVersion, int versionCode, String testDataJson, int serverFallback) {

            this.activityRef = new WeakReference<>(activity);
            this.testType = testType;
            this.countryCode = countryCode;
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.locationProvider = locationProvider;
            this.startTime = startTime;
            this.appId = appId;
            this.value = value;
            this.size = size;
            this.failureFlag = failureFlag;
            this.threadCount = threadCount;
            this.osVersion = osVersion;
            this.versionCode = versionCode;
            this.testDataJson = testDataJson;
            this.serverFallback = serverFallback;
        }

        @Override
        public Void doInBackground(Void... urls) {

            if (NetworkUtils.isNetworkAvailable(OLOApplication.Companion.getContext())) {
                SpeedtestApi.postAndroidResult(testType, countryCode, longitude, latitude, accuracy, locationProvider, startTime, appId, value, size, failureFlag, threadCount, osVersion, versionCode, testDataJson, serverFallback, 0);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

        }

        /**
         * Runs on the main thread before doInBackground and rebuilds the activity's testData.
         * testDataJson was captured earlier, so this post carries the previous snapshot and the
         * new data serves later results.
         */
        @Override
        public void onPreExecute() {

            if (activityRef != null) {
                SpdMainActivity reference = activityRef.get();
                if (reference != null) {
                    reference.collectTestData();
                }
            }
        }
    }

    /**
     * Callback for the server tasks, which pass an Integer: 1 for success, 0 otherwise.
     */
    public interface ResultCallback {
        void onResult(Object result);
    }

    /**
     * Every 2000 ms after a 1000 ms delay, checks whether server info needs reloading. It cancels
     * itself once the activity is gone or in the background. It starts a ClientInfoTask only when
     * no test or lookup runs, a network is available, and the last check is over 900000 ms old or
     * the network id or type changed.
     */
    private class RefreshTimer {

        Timer timer;
        private final WeakReference<SpdMainActivity> activityRef;

        public RefreshTimer(int delay, int refreshInterval, SpdMainActivity context) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new RefreshTask(), delay, refreshInterval);
            activityRef = new WeakReference<>(context);
        }

        private class RefreshTask extends TimerTask {

            @Override
            public void run() {
                if (activityRef != null) {
                    SpdMainActivity reference = activityRef.get();
                    if (reference == null) {
                        timer.cancel();
                        return;
                    }
                    if (!inForeground) {
                        timer.cancel();
                        return;
                    }
                    if (!BackgroundScheduler.paused && !BackgroundScheduler.busy && NetworkUtils.isNetworkAvailable(OLOApplication.Companion.getContext())) {
                        // Nothing to do while the info is fresh and the network unchanged.
                        if (System.currentTimeMillis() - reference.lastCheckTime <= refreshIntervalMs * 15
                                && reference.lastNetworkId.equals(NetworkUtils.getNetworkId(reference.getApplicationContext()))
                                && reference.lastNetworkType == NetworkUtils.getNetworkType(reference.getApplicationContext())) {
                            return;
                        }

                        // Clears the reload flag because this run reloads anyway.
                        PrefsStore.setShouldReloadInit(reference, false);
                        // The task is bound to the enclosing activity.
                        new ClientInfoTask(SpdMainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return;
                }
                timer.cancel();
            }
        }
    }

    /**
     * Loads session info and the server list. onPreExecute marks BackgroundScheduler busy and the
     * controls as testing. The background step fetches, parses settings into preferences, waits
     * briefly for a position, and fills serverList. onPostExecute updates labels, the privacy
     * dialog and job schedules, then runs ServerListTask, whose completion clears busy and
     * restores the ready state.
     */
    public class ClientInfoTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<SpdMainActivity> activityRef;

        public ClientInfoTask(SpdMainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Void doInBackground(Void... urls) {

            if (activityRef == null) {
                return null;
            }

            SpdMainActivity reference = activityRef.get();

            if (reference == null) {
                return null;
            }

            String response = null;
            String resultServerList = null;

            if (NetworkUtils.isNetworkAvailable(OLOApplication.Companion.getContext())) {
                // Both requests run only with a network; otherwise both stay null and the failure
                // branches below apply.
                response = SpeedtestApi.initSession(SpeedtestApi.primaryApiUrl, DeviceInfo.getCountryCode(reference), DeviceInfo.putNetworkCountryIso(reference.getApplicationContext(), null), DeviceInfo.getAppPackageName(reference), DeviceInfo.getDeviceUniqueId(reference));
                resultServerList = SpeedtestApi.fetchServers(DeviceInfo.putNetworkCountryIso(reference.getApplicationContext(), null), DeviceInfo.getAppPackageName(reference));
            }

            // Recorded whether or not the requests succeeded, so RefreshTimer and onResume do not
            // retry on the same network until 900000 ms pass.
            reference.lastNetworkType = NetworkUtils.getNetworkType(reference);
            reference.lastCheckTime = System.currentTimeMillis();
            reference.lastNetworkId = NetworkUtils.getNetworkId(reference);

            if (response != null && !response.equals("error")) {

                // A response of "error" counts as a failure, like null.
                reference.responseJson = response;

                reference.ispName = SpeedtestApi.parseIsp(response);
                reference.ipAddress = SpeedtestApi.parseIp(response);
                reference.providerName = SpeedtestApi.parseOrg(response);

                // Server-provided settings are stored in preferences.
                PrefsStore.setVoteInterval(reference, SpeedtestApi.parseVoteInterval(response));
                PrefsStore.setSocketTimeout(reference, (float) SpeedtestApi.parseSocketTimeout(response));
                PrefsStore.setMeshInterval(reference, SpeedtestApi.parseMeshInterval(response));
                PrefsStore.setMeshThreshold(reference, SpeedtestApi.parseMeshThreshold(response));
                PrefsStore.setCrowdInterval(reference, SpeedtestApi.parseCrowdInterval(response));
                PrefsStore.setCrowdNetType(reference, SpeedtestApi.parseCrowdNetType(response));
                PrefsStore.setCrowdState(reference, SpeedtestApi.parseCrowdState(response));
                PrefsStore.setPolicyWindow(reference, SpeedtestApi.parsePolicyWindow(response));
                PrefsStore.setShowAds(reference, SpeedtestApi.parseShowAds(response));

                reference.summaryRating = SpeedtestApi.parsePort(response);
                reference.summaryRatingAlt = SpeedtestApi.parsePort(response);

                PrefsStore.setPosturl(reference, SpeedtestApi.parsePostUrl(response));
                PrefsStore.setPostkey(reference, SpeedtestApi.parsePostKey(response));

            }
            else {
                // The labels show "-" when session info is missing.
                reference.ispName = "-";
                reference.ipAddress = "-";
                reference.providerName = "-";
            }

            // give the location request a moment to deliver a fix
            for (int i = 0; i < 10; i++) {
                // Reads the enclosing activity's position fields. It waits at most 10 times 200
                // ms, so 2000 ms when no position arrives.
                if (longitude != 181.0 || latitude != 91.0) break;
                try { Thread.sleep(200); } catch (InterruptedException e) { }
            }

            // The position is sent even if it still holds the 91/181 no-position values after the
            // wait.
            if (response != null && !response.equals("error")) {
                SpeedtestApi.sendLocation(response, longitude, latitude);
            }

            if (resultServerList != null && !resultServerList.equals("error")) {

                // loadServers returns true when the chosen server is no longer listed; the choice
                // then reverts to automatic.
                boolean selectedServerRemoved = SpeedtestApi.loadServers(reference, resultServerList, serverList, longitude, latitude);

                if (selectedServerRemoved) {
                    PrefsStore.setTestsServer(reference, "-1");
                    selectedServerId = "-1";
                }

                // 0 marks a freshly fetched list; the stored-data branch sets 1.
                serverFallback = 0;

                reference.ispName = SpeedtestApi.parseIsp(response);
                reference.ipAddress = SpeedtestApi.parseIp(response);
                reference.providerName = SpeedtestApi.parseProvider(response);
            }
            else {
                // Loads servers from the stored server data instead.
                if (serverList != null) {
                    SpeedtestApi.loadServers(reference, PrefsStore.getFireprobeServersData(reference), serverList, longitude, latitude);
                }
                serverFallback = 1;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            if (activityRef != null) {
                SpdMainActivity reference = activityRef.get();
                if (reference != null) {

                    // Label texts are built from the parsed IP and ISP, with the network name
                    // appended unless it is "UNKNOWN".
                    String ip = getResources().getString(R.string.ipTxt) + ": " + reference.ipAddress;
                    sendTextMessage("ipTxt", ip);
                    String ispStr;
                    if (NetworkUtils.getNetworkName(reference).equals("UNKNOWN")) {
                        ispStr = reference.getResources().getString(R.string.ispTxt) + ": " + reference.ispName;
                    }
                    else {
                        ispStr = reference.getResources().getString(R.string.ispTxt) + ": " + reference.ispName + " (" + NetworkUtils.getNetworkName(reference) + ")";
                    }
                    sendTextMessage("ispTxt", ispStr);


                    if (DeviceInfo.isFirstInstall(OLOApplication.Companion.getContext()) && !PrefsStore.isPrivacyPolicyDialogShown(reference) && PrefsStore.getPolicyWindow(reference) == 1) {
                        reference.sendStateMessage("privacyPolicyDialog", "show");
                    }
                    else {
                        PrefsStore.setPrivacyPolicyDialogShown(reference, true);
                    }

                    // Crowd tests: when enabled with a positive interval, the job is cancelled and
                    // scheduled again with the current interval; when disabled or the interval is
                    // 0, it is cancelled. An enabled crowd setting with a negative interval leaves
                    // the schedule untouched.
                    if (PrefsStore.isCrowdTesting(reference) && PrefsStore.getCrowdInterval(reference) > 0) {
                        BackgroundScheduler.cancelBackgroundTest();
                        BackgroundScheduler.scheduleBackgroundTest();
                    }
                    else if (!PrefsStore.isCrowdTesting(reference) || PrefsStore.getCrowdInterval(reference) == 0) {
                        BackgroundScheduler.cancelBackgroundTest();
                    }

                    // Same rule for the mesh job.
                    if (PrefsStore.isBackgroundMonitoring(SpdMainActivity.this) && PrefsStore.getMeshInterval(reference) > 0) {
                        BackgroundScheduler.cancelMeshJob();
                        BackgroundScheduler.scheduleMeshJob();
                    }
                    else if (!PrefsStore.isBackgroundMonitoring(SpdMainActivity.this) || PrefsStore.getMeshInterval(reference) == 0) {
                        BackgroundScheduler.cancelMeshJob();
                    }

                    // Ranks the new list. The callback is empty because onPostExecute already
                    // clears busy and sets ready.
                    new ServerListTask(new ResultCallback() {
                        @Override
                        public void onResult(Object result) {

                        }
                    }, SpdMainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }

        }

        /**
         * Busy stops RefreshTimer and onResume from starting another lookup until ServerListTask
         * finishes.
         */
        @Override
        public void onPreExecute() {
            BackgroundScheduler.busy = true;
            if (activityRef != null) {
                SpdMainActivity reference = activityRef.get();
                if (reference != null) {
                    reference.sendStateMessage("start_values", "testing");
                }
            }
        }
    }

    /**
     * Opens the add-server web page, inserting the default locale's language as a path segment
     * when it is non-empty. If no app handles the intent, nothing happens.
     */
    class OpenServerPageListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String addServerUrl = !TextUtils.isEmpty(Locale.getDefault().getLanguage())
                        ? "https://www.speedcheck.example/" + Locale.getDefault().getLanguage() + "/add-your-server/"
                        : "https://www.speedcheck.example/add-your-server/";
                Intent serverIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(addServerUrl));
                startActivity(serverIntent);
            } catch (ActivityNotFoundException anfe) {

            }
        }
    }

    /**
     * Upload phase: starts one UploadTask thread per index up to UploadTask.threadCount, each on
     * selectServer(i). It waits while any runs and time remains, then shows and posts the result.
     * After a 2 s pause it continues only while BackgroundScheduler is still paused: download next
     * when reverseOrder is set, else finishTest.
     */
    class UploadRunnable implements Runnable {

        @Override
        public void run() {

            // Clearing the stop flag lets ProgressTimer's upload branch run.
            UploadTask.stopped = false;
            UploadTask.resetCounters();

            sendGraphMessage("mode", 2);
            long unit = SpdMainActivity.speedUnit;

            if (unit == 0) { //Kbps
                sendTextMessage("uploadTxt", "<big>...</big> " + getResources().getString(R.string.kbpsTxt));
            } else if (unit == 1) { //Mbps
                sendTextMessage("uploadTxt", "<big>...</big> " + getResources().getString(R.string.mbpsTxt));
            }
            sendProgressMessage("progress", 0);

            int threadNumber = UploadTask.threadCount;

            final List<UploadTask> testInstances = new ArrayList<>();

            final List<java.lang.Thread> threads = new ArrayList<>();

            for (int i = 0; i < threadNumber; i++) {
                Server server = selectServer(i);
                // Servers without a host, such as the blank one selectServer returns without a
                // match, get no thread.
                if (server != null && !TextUtils.isEmpty(server.getLocation().getHost())) {
                    uploadThreadsStarted = uploadThreadsStarted + 1;
                    testInstances.add(new UploadTask(server, i, networkType, SpdMainActivity.this.getApplicationContext(), 0, measurementMethod.equals("1")));
                    threads.add(new java.lang.Thread(testInstances.get(testInstances.size() - 1)));
                }
            }

            for (int i = 0; i < threads.size(); i++) {
                if (threads.get(i) != null) {
                    threads.get(i).start();
                }
            }

            if (BackgroundScheduler.logEnabled) {
                new StringBuilder().append("socket MAIN upload time diff: ").append(UploadTask.stats.getElapsedMillis());
            }
            if (BackgroundScheduler.logEnabled) {
                new StringBuilder().append("socket MAIN upload tests finished: ").append(allUploadsFinished(testInstances));
            }

            while (!allUploadsFinished(testInstances) && UploadTask.hasTimeLeft()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (UploadTask.stopped) { //testing aborted
                return;
            }

            sendProgressMessage("progress", 0);

            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(otherSymbols);

            DecimalFormat dfInt = new DecimalFormat("#");

            double speed = UploadTask.stats.getSpeed();

            // Truncated to whole Kbps, so 12345.9 becomes 12345; it is replaced by 0 below when
            // nothing was sent.
            uploadKbps = Double.valueOf(speed).intValue();

            // Success is judged by bytes sent, not by the speed value.
            if (UploadTask.getTotalBytes() > 0) {

                uploadFinished = true;

                if (unit == 0) { //Kbps
                    String up = dfInt.format(speed);
                    String kbps = getResources().getString(R.string.kbpsTxt);
                    sendTextMessage("uploadTxt", "<big>" + up + "</big> " + kbps);
                    sendTextMessage("value_txt", dfInt.format(speed));
                } else if (unit == 1) { //Mbps
                    String up = df.format(speed / 1000.0);
                    String mbps = getResources().getString(R.string.mbpsTxt);
                    sendTextMessage("uploadTxt", "<big>" + up + "</big> " + mbps);
                    sendTextMessage("value_txt", df.format(speed / 1000.0));
                }

                makeItemVariantBundle("t_upload", 1);

                uploadBytes = UploadTask.getTotalBytes();

                new ResultUploadTask(SpdMainActivity.this, "upload", DeviceInfo.getCountryCode(SpdMainActivity.this.getApplicationContext()), longitude, latitude, accuracy, locationProvider, startTime, 2, Double.valueOf(speed).intValue(), UploadTask.getTotalBytes(), false, uploadThreadsStarted, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(SpdMainActivity.this.getApplicationContext()), testData.toString(), serverFallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {

                uploadFinished = true;

                makeItemVariantBundle("t_upload_err", 1);

                sendTextMessage("uploadTxt", "<big>-</big>");
                uploadKbps = 0;

                uploadBytes = UploadTask.getTotalBytes();

                new ResultUploadTask(SpdMainActivity.this, "upload", DeviceInfo.getCountryCode(SpdMainActivity.this.getApplicationContext()), longitude, latitude, accuracy, locationProvider, startTime, 2, 0, UploadTask.getTotalBytes(), false, uploadThreadsStarted, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(SpdMainActivity.this.getApplicationContext()), testData.toString(), serverFallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

            // Marks the stats stopped after the result is read.
            UploadTask.stats.setStopped(true);

            try {
                // Keeps the result visible before the next phase starts.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // False when finishTest or onDestroy released BackgroundScheduler during the sleep;
            // the chain then ends here.
            if (!BackgroundScheduler.paused) {
                return;
            }

            if (reverseOrder) {
                startDownloadThread();
            }
            else {
                finishTest();
            }

        }

    }

    /**
     * Download phase, mirroring the upload phase. Threads are numbered from 1, the result comes
     * from the current speed, and progress is left at 100. It continues with finishTest when
     * reverseOrder is set, else with the upload phase.
     */
    class DownloadRunnable implements Runnable {

        @Override
        public void run() {

            DownloadTest.paused = false;

            // Reset before the threads start, so the stats cover only this phase.
            DownloadTest.reset();

            sendGraphMessage("mode", 1);
            long unit = SpdMainActivity.speedUnit;

            if (unit == 0) { //Kbps
                sendTextMessage("downloadTxt", "<big>...</big> " + getResources().getString(R.string.kbpsTxt));
            }
            else if (unit == 1) { //Mbps
                sendTextMessage("downloadTxt", "<big>...</big> " + getResources().getString(R.string.mbpsTxt));
            }

            sendProgressMessage("progress", 0);

            int threadNumber = DownloadTest.threadCount;

            final List<DownloadTest> testInstances = new ArrayList<>();

            final List<java.lang.Thread> threads = new ArrayList<>();

            for (int i = 0; i < threadNumber; i++) {
                Server server = selectServer(i);
                if (server != null && !TextUtils.isEmpty(server.getLocation().getHost())) {
                    downloadThreadsStarted = downloadThreadsStarted + 1;
                    testInstances.add(new DownloadTest(server, i+1, networkType, SpdMainActivity.this.getApplicationContext(), measurementMethod.equals("1")));
                    threads.add(new java.lang.Thread(testInstances.get(testInstances.size() - 1)));
                }
            }

            for (int i = 0; i < threads.size(); i++) {
                if (threads.get(i) != null) {
                    threads.get(i).start();
                }
            }

            while (!allDownloadsFinished(testInstances) && DownloadTest.isWithinLimit()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (DownloadTest.paused) { //testing aborted
                return;
            }

            sendProgressMessage("progress", 100);

            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(otherSymbols);

            DecimalFormat dfInt = new DecimalFormat("#");

            double speed = DownloadTest.stats.getCurrentSpeed();

            // Success is judged by bytes received; without any, the result is 0 and the label
            // shows "-".
            if (DownloadTest.getBytesReceived() > 0) {

                downloadKbps = Double.valueOf(speed).intValue();

                downloadFinished = true;

                if (unit == 0) { //Kbps
                    String down = dfInt.format(speed);
                    String kbps = getResources().getString(R.string.kbpsTxt);
                    sendTextMessage("downloadTxt", "<big>" + down + "</big> " + kbps);
                    sendTextMessage("value_txt", dfInt.format(speed));
                }
                else if (unit == 1) { //Mbps
                    String down = df.format(speed / 1000.0);
                    String mbps = getResources().getString(R.string.mbpsTxt);
                    sendTextMessage("downloadTxt", "<big>" + down + "</big> " + mbps);
                    sendTextMessage("value_txt", df.format(speed / 1000.0));
                }

                makeItemVariantBundle("t_download", 1);

                downloadBytes = DownloadTest.getBytesReceived();

                new ResultUploadTask(SpdMainActivity.this, "download", DeviceInfo.getCountryCode(SpdMainActivity.this.getApplicationContext()), longitude, latitude, accuracy, locationProvider, startTime, 2, Double.valueOf(speed).intValue(), DownloadTest.getBytesReceived(), false, downloadThreadsStarted, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(SpdMainActivity.this.getApplicationContext()), testData.toString(), serverFallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {

                downloadFinished = true;

                makeItemVariantBundle("t_download_err", 1);

                sendTextMessage("downloadTxt", "<big>-</big>");
                downloadKbps = 0;

                downloadBytes = DownloadTest.getBytesReceived();

                new ResultUploadTask(SpdMainActivity.this, "download", DeviceInfo.getCountryCode(SpdMainActivity.this.getApplicationContext()), longitude, latitude, accuracy, locationProvider, startTime, 2, 0, DownloadTest.getBytesReceived(), false, downloadThreadsStarted, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(SpdMainActivity.this.getApplicationContext()), testData.toString(), serverFallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

            DownloadTest.stats.setPaused(true);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!BackgroundScheduler.paused) {
                return;
            }

            if (reverseOrder) {
                finishTest();
            }
            else {
                startUploadThread();
            }


        }

    }

    /**
     * Latency phase, the first of every test. It shows the gauge in mode 0, runs LatencyProbe
     * across getServerList(false), and takes the minimum latency and best jitter. It shows and
     * posts them, and after a 2 s pause starts upload when reverseOrder is set, else download.
     */
    class PingRunnable implements Runnable {

        @Override
        public void run() {

            LatencyProbe.stopped = false; //testing started

            long now = System.currentTimeMillis();

            sendGraphMessage("mode", 0);
            sendGraphMessage("angle", 0);
            sendVisibilityMessage("speed_indicator", "0");
            sendVisibilityMessage("speed_indicator_circle", "0");
            sendTextMessage("pingTxt", "<big>...</big> " + getResources().getString(R.string.msTxt));
            sendTextMessage("jitterTxt", "<big>...</big> " + getResources().getString(R.string.msTxt));

            // The probe gets the three selected servers, repeats included.
            LatencyProbe latencyProbe = new LatencyProbe(getServerList(false), networkType, SpdMainActivity.this.getApplicationContext());
            // run() executes on this thread rather than in a new one, so the probe has normally
            // finished by the time the wait loop is reached; the loop caps any further wait at
            // LatencyProbe.timeLimitMs.
            latencyProbe.run();

            while (latencyProbe.running && System.currentTimeMillis() - now < LatencyProbe.timeLimitMs) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (LatencyProbe.stopped) { //testing aborted
                return;
            }

            // A negative minimum means no probe succeeded.
            long ping = LatencyProbe.stats.getMinLatency();

            // Set even when the probe failed, so ProgressTimer leaves its latency branch.
            pingFinished = true;

            sendProgressMessage("progress", 100);

            if (ping >= 0) {

                makeItemVariantBundle("t_ping", 1);

                sendTextMessage("value_txt", Long.valueOf(LatencyProbe.stats.getMinLatency()).toString());
                sendTextMessage("pingTxt", "<big>" + Long.valueOf(LatencyProbe.stats.getMinLatency()).toString() + "</big> " + getResources().getString(R.string.msTxt));
                sendTextMessage("jitterTxt", "<big>" + Long.valueOf(LatencyProbe.stats.getBestJitter()).toString() + "</big> " + getResources().getString(R.string.msTxt));

                pingMs = (int) LatencyProbe.stats.getMinLatency();
                jitterMs = (int) LatencyProbe.stats.getBestJitter();

                new ResultUploadTask(SpdMainActivity.this, "latency", DeviceInfo.getCountryCode(SpdMainActivity.this.getApplicationContext()), longitude, latitude, accuracy, locationProvider, startTime, 2, pingMs, 0L, false, 0, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(SpdMainActivity.this.getApplicationContext()), testData.toString(), serverFallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {

                makeItemVariantBundle("t_ping_err", 1);

                sendTextMessage("pingTxt", "<big>-</big>");
                sendTextMessage("jitterTxt", "<big>-</big>");
                // -2 differs from the -1 "not measured" marker, so finishTest and
                // saveResultLocally still report a test whose ping failed.
                pingMs = -2;
                jitterMs = -1;

                new ResultUploadTask(SpdMainActivity.this, "latency", DeviceInfo.getCountryCode(SpdMainActivity.this.getApplicationContext()), longitude, latitude, accuracy, locationProvider, startTime, 2, pingMs, 0L, false, 0, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(SpdMainActivity.this.getApplicationContext()), testData.toString(), serverFallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

            LatencyProbe.stats.setStopped(true);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!BackgroundScheduler.paused) {
                return;
            }

            if (reverseOrder) {
                startUploadThread();
            }
            else {
                startDownloadThread();
            }

        }

    }

    /**
     * showServerPicker returns without a dialog when fewer than two servers are known.
     */
    class PickServerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // displays a dialog
            showServerPicker();
        }
    }

    /**
     * Values keep their defaults until the first callback: level 0, dBm and ASU level 99.
     */
    public static class PhoneStateMonitor extends PhoneStateListener {
        /**
         * Written by the telephony callbacks and read from SignalTimer's thread and
         * collectTestData without locking.
         */
        public boolean manualSelection;
        public boolean roaming;
        public int serviceState;
        public String operatorNumeric;
        public int signalLevel = 0;
        public int signalDbm = 99;
        public int signalAsu = 99;

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            this.manualSelection = serviceState.getIsManualSelection();
            this.roaming = serviceState.getRoaming();
            this.serviceState = serviceState.getState();
            this.operatorNumeric = serviceState.getOperatorNumeric();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signal) {
            super.onSignalStrengthsChanged(signal);

            // Level, dBm and ASU level are each read through DeviceInfo from the same
            // SignalStrength.
            this.signalLevel = DeviceInfo.readLevel(signal);
            this.signalDbm = DeviceInfo.readDbm(signal);
            this.signalAsu = DeviceInfo.readAsuLevel(signal);
        }
    }
}
