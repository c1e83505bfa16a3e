/*
 * Runs one scheduled background measurement. On job start it checks the user's crowd-testing
 * preferences, gathers device data into a JSON object, and starts a location fix, through Play
 * services or a LocationFixer fallback. While the fix is pending it fetches configuration and a
 * server list. Servers are then pinged and ranked, and the latency, download and upload phases run
 * one after another, each on a new thread and each sending its own report. The last phase posts
 * summary results and ends the job through jobFinished. Location callbacks write shared fields
 * that the worker threads read, and static flags on DownloadTest, UploadTask, LatencyProbe and
 * BackgroundScheduler let a phase see that the run was stopped or paused and end the job early.
 */
package olow.speedtest;

import android.Manifest;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.sellanex.app.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// JobService that runs background speed tests (latency, download, upload) and reports the results

public class BackgroundSpeedTestService extends JobService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Millisecond unit multiplied in startTestRunLocation: 30 units give a 30000 ms update
     * interval and 120 units a 120000 ms expiration.
     */
    private static int locationIntervalUnit = 1000;
    private GoogleApiClient apiClient;
    /**
     * Provider code sent with every report. getProviderCode maps GPS to 1, network to 2, passive
     * to 3, fused to 4 through 7 by which platform providers are on, and anything else to 0.
     */
    private int locationProviderCode = 0;
    /**
     * Location outcome written as key "53". It stays -3 until a callback runs, then becomes 2 for
     * a last known fused location, -1 for a fused update, 1 or 0 for a fallback fix by its success
     * flag, and -2 when the fallback finds no fix.
     */
    private int locationStatus = -3;
    /**
     * Written as key "64": 1 or 0 when the platform reports mock providers, -1 when it cannot, and
     * -2 after a failed fallback fix.
     */
    private int locationMockState = -1;

    /**
     * collectDeviceInfo replaces this with a new object each time. Values put in elsewhere survive
     * only if collectDeviceInfo writes them again from fields, as it does for the location keys.
     */
    private JSONObject resultJson;
    /**
     * Reset to zero on every collectDeviceInfo call and passed to the DeviceInfo cell helpers.
     * Java passes ints by value, so those helpers cannot change these fields.
     */
    private int cellCount = 0;
    private int cellNeighborCount = 0;
    /**
     * Test start in whole seconds (milliseconds divided by 1000), set in startTestRun and sent
     * with every phase report.
     */
    private long startTimeSeconds;
    /**
     * CPU load in percent when startTestRun begins. loadSum and loadSamples collect 100 ms samples
     * from all three phases, and collectDeviceInfo writes their integer average as key "44".
     */
    private int initialLoad = 0;
    private int startLoad = 0;
    private int loadSum = 0;
    private int loadSamples = 0;
    /**
     * Milliseconds from the start of the location request to the fix that set the current
     * coordinates, written as key "36".
     */
    private long totalTimeMs = 0;
    /**
     * Counts selectServer picks whose host resolves to an IPv6 address. Only whether the count is
     * above zero is reported, as key "69".
     */
    private int ipv6Count = 0;
    // 181 / 91 are out of range and mark a missing location
    private double longitude = 181.0;
    private double latitude = 91.0;
    /**
     * Accuracy in metres of the current fix. It is 0 when there is no fix.
     */
    private double accuracy = 0;
    /**
     * Fix timestamp from getElapsedRealtimeNanos. It stays 0 before Jelly Bean MR1 or without a
     * fix, and it is held as a double although it comes from a long.
     */
    private double locationElapsedNanos = 0;

    private String providerName;
    private String hostName;
    private String ipAddress;
    private String lookupResponse;

    /**
     * Candidate servers. ServerLookupTask loads them, ServerSelectTask reorders them and marks the
     * reachable ones, and selectServer reads the list in every phase.
     */
    private ArrayList<Server> servers;
    /**
     * downloadSpeed, uploadSpeed and latency start at -1, meaning not measured, in startTestRun.
     * reportAndFinish posts summary results only when none of the three is still -1.
     */
    private int downloadSpeed;
    private int uploadSpeed;
    private int latency;
    private int jitter;
    /**
     * -99 means not yet sampled. The download loop fills it once, after 90% of the download time
     * limit.
     */
    private int signalDbm;
    private String clientIp;
    private int networkSubtype;
    private int connectionType;
    private String operatorName;
    private int uploadServerCount;
    private int downloadServerCount;
    /**
     * Both targets are set from the same parsed target count in the configuration and are reported
     * as keys "56" and "57".
     */
    private int downloadTarget = 0;
    private int uploadTarget = 0;
    /**
     * Parameters of the current job, needed by every jobFinished call on each exit path.
     */
    private JobParameters jobParams;
    /**
     * 0 when the live server list was loaded and 1 when the cached list from PrefsStore was used.
     * It is sent with every report and as key "83".
     */
    private int fallbackMode = 0;
    /**
     * Static, so all service instances share it. startTestRun sets it and reportAndFinish clears
     * it, and CPU samples are counted only while it is true.
     */
    static boolean testRunning;
    /**
     * Registered in onStartJob and unregistered in onDestroy. collectDeviceInfo reads its latest
     * signal and service-state values.
     */
    public PhoneSignalListener phoneListener;

    /**
     * Start time for the totalTimeMs of fused fixes. onStartJob sets it, and startTestRunLocation
     * sets it again before requesting updates.
     */
    private static long locationStartMillis;

    /**
     * Creates the server list and an empty result object, so both exist before onStartJob runs.
     */
    public BackgroundSpeedTestService() {

        this.servers = new ArrayList<>();
        resultJson = new JSONObject();
    }

    /**
     * Called once the Play services client connects. It rebuilds device data, then takes the last
     * known fused location when fine permission is granted and a location exists, giving status 2
     * and timing from the locationStartMillis set in onStartJob. It always goes on to
     * startTestRunLocation, which asks for a fresh fix that can overwrite these values.
     */
    @Override
    public void onConnected(Bundle bundle) {

        DeviceInfo.writeLogFile("background test services connected", "light_background_tests_logfile.txt");

        collectDeviceInfo();

        // Integer 1 when permission is granted and null otherwise. Only the null check matters.
        Integer locationPermissionCode = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : null;

        if (apiClient != null && apiClient.isConnected() && locationPermissionCode != null) {

            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (lastLocation != null) {

                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                accuracy = lastLocation.getAccuracy();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    locationElapsedNanos = lastLocation.getElapsedRealtimeNanos();
                }

                locationProviderCode = getProviderCode(lastLocation.getProvider());
                locationStatus = 2;
                // Nested ternary: 1 or 0 for mock on Jelly Bean MR2 and later, and -1 where
                // isFromMockProvider is unavailable.
                locationMockState = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? lastLocation.isFromMockProvider() ? 1 : 0 : -1;

                totalTimeMs = System.currentTimeMillis() - locationStartMillis;

                // The location keys are written straight into the current resultJson, so it
                // reflects the fix before the next collectDeviceInfo.
                if (resultJson != null) {
                    try {
                        resultJson.put("36", totalTimeMs);
                        resultJson.put("37", locationElapsedNanos);
                        resultJson.put("53", locationStatus);
                        resultJson.put("64", locationMockState);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                DeviceInfo.writeLogFile("background test last location not null", "light_background_tests_logfile.txt");
            }
        }

        startTestRunLocation();
    }

    /**
     * Reconnects after a suspension. onConnected then runs again and repeats the last-location
     * read and the update request.
     */
    @Override
    public void onConnectionSuspended(int i) {

        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Receives the fused updates requested in startTestRunLocation. Updates are removed before
     * anything else, so only the first fix delivered is used.
     */
    @Override
    public void onLocationChanged(Location location) {

        removeLocationUpdates();

        DeviceInfo.writeLogFile("background test location changed", "light_background_tests_logfile.txt");

        if (location != null) {

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                locationElapsedNanos = location.getElapsedRealtimeNanos();
            }

            locationProviderCode = getProviderCode(location.getProvider());
            // -1 marks a fix from a fused update, as opposed to 2 for a last known location.
            locationStatus = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                locationMockState = location.isFromMockProvider() ? 1 : 0;
            } else {
                locationMockState = -1;
            }

            totalTimeMs = System.currentTimeMillis() - locationStartMillis;

            if (resultJson != null) {
                try {
                    resultJson.put("36", totalTimeMs);
                    resultJson.put("37", locationElapsedNanos);
                    resultJson.put("53", locationStatus);
                    resultJson.put("64", locationMockState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            DeviceInfo.writeLogFile("background test location not null", "light_background_tests_logfile.txt");
        } else {

            // A null location with fine permission switches to the LocationFixer path. Without
            // permission the coordinates keep whatever values they had.
            Integer locationPermissionCode = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : null;

            if (locationPermissionCode != null) {

                requestFallbackLocation();
            }
        }
    }

    /**
     * Device data is still rebuilt when the Play services connection fails. The location then
     * comes from requestFallbackLocation if permission allows; otherwise latitude and longitude
     * keep their 91/181 sentinels unless another path fills them.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        DeviceInfo.writeLogFile("background test services not connected", "light_background_tests_logfile.txt");

        collectDeviceInfo();

        Integer locationPermissionCode = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : null;

        if (locationPermissionCode != null) {

            requestFallbackLocation();
        }
    }


    /**
     * Expects a non-null provider name, because equals is called on it. For "fused" the code
     * reports which platform providers are on: both give 4, GPS only 5, network only 6, neither 7.
     * A missing LocationManager counts as both off, giving 7.
     */
    private int getProviderCode(String provider) {

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            return 1;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            return 2;
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            return 3;
        } else if (provider.equals("fused")) {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean isGpsEnabled = false;
            boolean isNetworkEnabled = false;

            if (locationManager != null) {
                isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }

            if (isGpsEnabled && isNetworkEnabled) {
                return 4;
            } else if (isGpsEnabled && !isNetworkEnabled) {
                return 5;
            } else if (!isGpsEnabled && isNetworkEnabled) {
                return 6;
            } else if (!isGpsEnabled && !isNetworkEnabled) {
                return 7;
            }

            return 0;
        }

        return 0;
    }

    /**
     * Picks servers for thread slots 0, 1 and 2 through selectServer. With isLocation false the
     * list always has three entries, repeats allowed, and it feeds the latency probe. With
     * isLocation true a server is added only when contains reports it absent, and the result
     * supplies the ids for "servers_list".
     */
    private ArrayList<Server> pickServers(boolean isLocation){
        ArrayList<Server> pickedServers = new ArrayList<Server>();

        for(int i = 0; i < 3; i++){

            if(!isLocation || !pickedServers.contains(selectServer(i)) ){
                pickedServers.add(selectServer(i));
            }
        }

        return pickedServers;
    }

    /**
     * Entry to the server pipeline, called from onStartJob right after the location request
     * starts, so lookup and location run side by side. It ends the job at once when there is no
     * network or the scheduler is paused.
     */
    private void startServerLookup() {

        boolean isBackgroundFilterOk = NetworkUtils.isNetworkAvailable(this) && !BackgroundScheduler.paused;

        if (isBackgroundFilterOk) {

            new ServerLookupTask(this).execute();
        } else {

            DeviceInfo.writeLogFile("background test no connection device", "light_background_tests_logfile.txt");

            jobFinished(jobParams, false);
        }
    }

    /**
     * First background step. It fetches configuration and the server list, waits briefly for a
     * location, loads servers with the coordinates it has, and hands off to ServerSelectTask from
     * onPostExecute. It holds the service weakly; if the service is gone, both steps do nothing
     * and the job is not finished here.
     */
    private static class ServerLookupTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<BackgroundSpeedTestService> contextRef;

        public ServerLookupTask(BackgroundSpeedTestService service) {

            contextRef = new WeakReference<>(service);
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... aVoid) {

            if (contextRef != null) {
                BackgroundSpeedTestService service = contextRef.get();

                if (service != null) {

                    String response = null;
                    String serverConfig = null;

                    // Without a network both responses stay null, which leads to the "-"
                    // placeholders and the cached server list.
                    if (NetworkUtils.isNetworkAvailable(service)) {
                        response = SpeedtestApi.fetchConfig(SpeedtestApi.configUrl, NetworkUtils.getNetworkName(service), DeviceInfo.getCountryCode(service), service.getString(R.string.languageCode), DeviceInfo.getDeviceUniqueId(service));
                        serverConfig = SpeedtestApi.fetchServerList(DeviceInfo.getCountryCode(service), service.getString(R.string.languageCode));
                    }

                    // The string "error" counts as a failed fetch, the same as null.
                    if (response != null && !response.equals("error")) {

                        service.lookupResponse = response;
                        service.hostName = SpeedtestApi.parseIsp(response);
                        service.ipAddress = SpeedtestApi.parseIp(response);
                        service.providerName = SpeedtestApi.parseProvider(response);

                        // Interval, thread counts, phase times, ping count and ping timeout from
                        // the configuration are stored in PrefsStore for later reads.
                        PrefsStore.setTestInterval(service, SpeedtestApi.parseTestInterval(response));
                        PrefsStore.setUploadThreads(service, SpeedtestApi.parseUploadThreads(response));
                        PrefsStore.setDownloadThreads(service, SpeedtestApi.parseDownloadThreads(response));
                        PrefsStore.setUploadTime(service, SpeedtestApi.parseUploadTime(response));
                        PrefsStore.setDownloadTime(service, SpeedtestApi.parseDownloadTime(response));

                        service.downloadTarget = SpeedtestApi.parseTargetCount(response);
                        service.uploadTarget = SpeedtestApi.parseTargetCount(response);

                        PrefsStore.setPingCount(service, SpeedtestApi.parsePingCount(response));
                        PrefsStore.setPingTimeout(service, SpeedtestApi.parsePingTimeout(response));
                    } else {

                        service.hostName = "-";
                        service.ipAddress = "-";
                        service.providerName = "-";
                    }

                    // The location callbacks run on the main thread and write latitude and
                    // longitude, which this background thread polls. loadServers below gets
                    // whatever coordinates are present when the wait ends, and these may still be
                    // the sentinels.
                    int delayCountLimit = 10;
                    int delayCount;

                    // wait up to 2 s for a location fix
                    for (delayCount = 0; delayCount < delayCountLimit; delayCount++) {

                        if (service.latitude != 91.0 || service.longitude != 181.0) {
                            break;
                        }

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) { }
                    }

                    // The location is sent only with a usable config response, and it may still
                    // carry the 181/91 sentinels if no fix arrived in time.
                    if (response != null && !response.equals("error")) {

                        SpeedtestApi.sendLocation(response, service.longitude, service.latitude);
                    }

                    // With a valid list the live servers are loaded and fallbackMode is reset to
                    // 0. Otherwise the cached list from PrefsStore is loaded and fallbackMode is
                    // set to 1, which every later report carries.
                    if (serverConfig != null && !serverConfig.equals("error")) {

                        SpeedtestApi.loadServers(service, serverConfig, service.servers, service.longitude, service.latitude);

                        service.fallbackMode = 0;
                        if (response != null && !response.equals("error")) {
                            service.hostName = SpeedtestApi.parseIsp(response);
                            service.providerName = SpeedtestApi.parseProvider(response);
                            service.ipAddress = SpeedtestApi.parseIp(response);
                        }
                    } else {

                        if (service.servers != null) {
                            SpeedtestApi.loadServers(service, PrefsStore.getFireprobeServersData(service), service.servers,
                                    service.longitude, service.latitude);
                        }
                        service.fallbackMode = 1;
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after the lookup and starts server selection. Its callback
         * starts the test run when the result is 1, and otherwise logs and ends the job.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            if (contextRef != null) {
                BackgroundSpeedTestService service = contextRef.get();

                if (service != null) {

                    ServerSelectTask serverSelectTask = new ServerSelectTask(new ServerCallback() {
                        @Override
                        public void onResult(Object result) {
                            // result is the boxed Integer from ServerSelectTask, so equals(1)
                            // matches only the 1 returned when at least one server is reachable.
                            if (result != null && result.equals(1)) {

                                service.startTestRun();
                            } else {
                                DeviceInfo.writeLogFile("background test no connection server", "light_background_tests_logfile.txt");
                                service.jobFinished(service.jobParams, false);
                            }
                        }
                    }, service);
                    serverSelectTask.execute();
                }
            }
        }
    }

    /**
     * Resets every per-run measurement and sets the static phase limits before the latency phase
     * starts. Example: a getCpuUsage of 0.237 gives initialLoad Math.round(23.7) = 24.
     */
    private void startTestRun() {

        testRunning = true;

        // Buffers are built only when the entry at index 10 is empty, so a run reuses existing
        // buffers until reportAndFinish clears them.
        if (BackgroundScheduler.buffers[10].length() == 0) {
            BackgroundScheduler.buildBuffers();
        }

        initialLoad = Math.round(DeviceInfo.getCpuUsage() * 100);
        startLoad = 0;
        loadSum = 0;
        loadSamples = 0;

        // Download and upload default to 9000 ms with 9 steps. Network subtype -1 or 20 raises
        // both to 13000 ms and 13 steps.
        DownloadTest.timeLimit = 9000;
        DownloadTest.ratingSteps = 9;
        UploadTask.timeLimitMs = 9000;
        UploadTask.levelCount = 9;
        downloadSpeed = -1;
        uploadSpeed = -1;
        latency = -1;
        jitter = -1;
        signalDbm = -99;
        startTimeSeconds = System.currentTimeMillis() / 1000;
        uploadServerCount = 0;
        downloadServerCount = 0;
        ipv6Count = 0;

        // Download and upload stay marked stopped until their own runnables clear these flags. The
        // latency flag is cleared now, because that phase starts next.
        DownloadTest.paused = true;

        UploadTask.stopped = true;
        LatencyProbe.stopped = false;

        connectionType = NetworkUtils.getNetworkType(getApplicationContext());
        networkSubtype = NetworkUtils.getNetworkSubType(getApplicationContext());
        operatorName = NetworkUtils.getOperatorName(getApplicationContext());

        if (networkSubtype == -1 || networkSubtype == 20) {
            DownloadTest.timeLimit = 13000;
            DownloadTest.ratingSteps = 13;
            UploadTask.timeLimitMs = 13000;
            UploadTask.levelCount = 13;
        }

        startLatencyTest();
    }

    /**
     * Each phase runs on its own new thread, and each phase thread starts the next, so the phases
     * run strictly in order.
     */
    private void startLatencyTest() {

        new Thread(new LatencyRunnable()).start();
    }

    /**
     * Second background step. It finds the client's public IP, pings the best-scored servers at
     * the same time and reorders the list by the results. It returns 1 if any server ended up
     * reachable, and 0 otherwise or when the service is gone.
     */
    private static class ServerSelectTask extends AsyncTask<Void, Void, Integer> {

        ServerCallback callback;

        private final WeakReference<BackgroundSpeedTestService> serviceRef;

        public ServerSelectTask(ServerCallback callback, BackgroundSpeedTestService service) {
            this.callback = callback;

            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Integer doInBackground(Void... aVoid) {

            int i;

            if (serviceRef == null) {
                return 0;
            }

            BackgroundSpeedTestService service = serviceRef.get();

            if (service == null) {
                return 0;
            }

            String clientIPString = NetworkUtils.isNetworkAvailable(service) ?
                    SpeedtestApi.fetchUrl(SpeedtestApi.ipLookupUrl) : null;

            // The IP lookup reply is kept only if it is shorter than 100 characters and is a valid
            // IPv4 or IPv6 address. Otherwise clientIp is an empty string, reported as key "70".
            if (clientIPString != null && clientIPString.length() < 100 && (IpAddressValidator.getInstance().isValidIpv4(clientIPString) || IpAddressValidator.getInstance().isValidIpv6(clientIPString))) {

                service.clientIp = clientIPString;
            } else {

                service.clientIp = "";
            }

            // busy is raised for the ping window and lowered after the second sort.
            BackgroundScheduler.busy = true;

            // Every server restarts at latency 99999 and unreachable before pinging, so results
            // from an earlier run cannot carry over.
            if (service.servers != null) {

                for (i = 0; i < service.servers.size(); i++) {

                    service.servers.get(i).setLatency(99999);
                    service.servers.get(i).setReachable(false);
                }
            }

            // Score order puts higher rank first and breaks ties by smaller distance, so the ten
            // servers pinged below are the highest-ranked and nearest.
            Collections.sort(service.servers, new ServerScoreComparator());

            int pingTestCount = service.servers.size();
            List<PingTest> pingTests = new ArrayList<>();
            ArrayList<Thread> pingObjList = new ArrayList<>();

            if (pingTestCount > 10) {
                pingTestCount = 10;
            }

            for (i = 0; i < pingTestCount; i++) {

                // top 10 only
                pingTests.add(new PingTest(service.servers.get(i), service));
                pingObjList.add(new Thread(pingTests.get(pingTests.size() - 1)));
            }

            for (i = 0; i < pingObjList.size(); i++) {

                if (pingObjList.get(i) != null) {
                    pingObjList.get(i).start();
                }
            }

            // The wait is capped at 3000 ms and polled every 100 ms. Ping threads are not joined,
            // so any still running at the cap are left behind, and the sort below uses whatever
            // state the servers have at that moment.
            long startTime = System.currentTimeMillis();

            while (!service.allPingsFinished(pingTests)) {

                long elapsed = System.currentTimeMillis() - startTime;

                if (elapsed >= 3000) {
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Final order is rank descending, then latency ascending, then distance ascending.
            // Example: two rank 1 servers with latencies 40 and 25 put the 25 ms server first.
            Collections.sort(service.servers, new ServerRankComparator());

            BackgroundScheduler.busy = false;

            // Debug logging only; the inner checks test the same flag again.
            if (BackgroundScheduler.logEnabled) {

                for (i = 0; i < service.servers.size(); i++) {

                    Server server = service.servers.get(i);

                    if (BackgroundScheduler.logEnabled) {
                        Log.e("server", "server host: " + server.getLocation().getHost() + " dist: " + server.getDistance() + " ping: " + server.getLatency() + " assign: " + server.getRank());
                    }

                    if (i < 5 && BackgroundScheduler.logEnabled) {
                        Log.e("TEST SERVER", "TEST SERVER: " + server.getName() + " " + server.getSponsor());
                    }
                }
            }

            // The return value depends only on whether at least one server is marked reachable,
            // not on how many.
            int availableServers = 0;

            for (i = 0; i < service.servers.size(); i++) {

                if (service.servers.get(i).isReachable()) {

                    availableServers += 1;
                }
            }

            if (availableServers > 0 ) {
                return 1;
            }

            return 0;
        }

        @Override
        public void onPostExecute(Integer result) {
            callback.onResult(result);
        }

        /**
         * Double.compare with o2 first gives descending rank. Example: ranks 1 and 0 put the rank
         * 1 server first, and equal ranks fall back to the smaller distance.
         */
        class ServerScoreComparator implements Comparator<Server> {

            @Override
            public int compare(Server o1, Server o2) {
                // descending
                int result = Double.compare(o2.getRank(), o1.getRank());
                if (result == 0) {
                    result = Double.compare(o1.getDistance(), o2.getDistance());
                }

                return result;
            }
        }

        /**
         * Same rank order as the score comparator, but latency from the pings breaks ties before
         * distance does.
         */
        class ServerRankComparator implements Comparator<Server> {

            @Override
            public int compare(Server o1, Server o2) {
                // descending
                int result = Double.compare(o2.getRank(), o1.getRank());

                if (result == 0) {
                    result = Double.compare(o1.getLatency(), o2.getLatency());
                }

                if (result == 0) {
                    result = Double.compare(o1.getDistance(), o2.getDistance());
                }

                return result;
            }
        }
    }

    /**
     * True once no ping task reports running. An empty list counts as finished, so with no servers
     * the wait ends at once.
     */
    private boolean allPingsFinished(List<PingTest> pingTests) {

        int i;

        for (i = 0; i < pingTests.size(); i++) {

            if (pingTests.get(i).running) {
                return false;
            }
        }

        return true;
    }

    /**
     * Chooses the server for a thread slot. Slots above 2 fold into 0 to 2 by modulo 3 (slot 4
     * becomes 1). Reachable servers with rank 1 are preferred, and the slot is taken modulo their
     * count: slot 2 with two rank 1 servers picks the first. With none reachable it returns a new
     * empty Server. Each call also resolves the host and raises ipv6Count for IPv6.
     */
    private Server selectServer(int threadIndex) {

        if (threadIndex > 2) {
            threadIndex %= 3;
        }

        int i;
        List<Server> trustedServers = new ArrayList<>();

        for (i = 0; i < servers.size(); i++) {

            if (servers.get(i).isReachable()) {
                trustedServers.add(servers.get(i));
            }
        }

        List<Server> selectedServers = new ArrayList<>();

        if (trustedServers.size() > 0) {

            for (i = 0; i < trustedServers.size(); i++) {

                if (trustedServers.get(i).getRank() == 1) {

                    selectedServers.add(trustedServers.get(i));
                }
            }
        }

        Server chosenServer = new Server();

        if (selectedServers.size() > 0) {
            chosenServer = selectedServers.get(threadIndex % selectedServers.size());
        } else if (trustedServers.size() > 0) {
            chosenServer = trustedServers.get(threadIndex % trustedServers.size());
        }

        // count ipv6 servers
        try {

            // The DNS lookup runs on the calling thread. Any exception from it is swallowed, so
            // the pick is still returned.
            InetAddress address = InetAddress.getByName(chosenServer.getLocation().getHost());

            if (address instanceof Inet6Address) {
                ipv6Count += 1;
            }
        } catch (Exception ex) { }

        if (BackgroundScheduler.logEnabled) {

            Log.e("SERVER", "SELECTED SERVER: " + chosenServer.getName() + " " + chosenServer.getSponsor());
        }

        return chosenServer;
    }

    /**
     * Latency phase. It runs the probe on three picked servers, repeats allowed, and samples CPU
     * load. It then reports the result and starts the download phase, unless the run was stopped,
     * ended or paused.
     */
    class LatencyRunnable implements Runnable {
        @Override
        public void run() {

            LatencyProbe.stopped = false;

            long startTime = System.currentTimeMillis();
            LatencyProbe probe = new LatencyProbe(pickServers(false), connectionType, getApplicationContext());
            probe.run();

            // probe.run() has already returned on this thread. This loop then waits while the
            // probe still reports running, capped at LatencyProbe.timeLimitMs, and samples
            // CPU load meanwhile.
            while (probe.running && !BackgroundScheduler.paused &&
                    (System.currentTimeMillis() - startTime) < LatencyProbe.timeLimitMs) {

                try {
                    int load = Math.round(DeviceInfo.getCpuUsage() * 100);

                    if (testRunning) {
                        loadSum += load;
                        loadSamples += 1;
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Set from outside this runnable to abort the run. The job then ends without a report.
            if (LatencyProbe.stopped) {
                jobFinished(jobParams, false);
                return;
            }

            // A positive average counts as a measurement. Otherwise latency is -2 and jitter -1,
            // and because -2 is not the -1 sentinel, reportAndFinish still posts summary results
            // after a failed ping.
            if (LatencyProbe.stats.getAverage() > 0) {

                latency = (int) LatencyProbe.stats.getAverage();
                jitter = (int) LatencyProbe.stats.getJitter();

                new ReportTask(BackgroundSpeedTestService.this, "latency", NetworkUtils.getNetworkName(getApplicationContext()), longitude, latitude, accuracy,
                        locationProviderCode, startTimeSeconds, 2, latency, 0, false, 0, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(getApplicationContext()),
                        resultJson.toString(), fallbackMode).execute();
            } else {

                latency = -2;
                jitter = -1;

                new ReportTask(BackgroundSpeedTestService.this, "latency", NetworkUtils.getNetworkName(getApplicationContext()), longitude, latitude, accuracy,
                        locationProviderCode, startTimeSeconds, 2, latency, 0, false, 0, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(getApplicationContext()),
                        resultJson.toString(), fallbackMode).execute();
            }

            // The stats are static, so they are reset once reported to keep values from leaking
            // into the next run.
            LatencyProbe.stats.reset(true);

            DeviceInfo.writeLogFile("background test latency: " + latency, "light_background_tests_logfile.txt");

            // Each phase checks testRunning and the scheduler pause before it starts the next one,
            // and ends the job instead when either blocks.
            if (!testRunning || BackgroundScheduler.paused) {

                jobFinished(jobParams, false);
                return;
            }

            startDownloadTest();
        }
    }

    private void startDownloadTest() {

        new Thread(new DownloadRunnable()).start();
    }

    /**
     * Download phase. It runs one DownloadTest per configured thread, each on the server
     * selectServer gives for that thread's index, so the threads spread over at most three
     * servers: with four threads, indexes 0 to 3 get slots 0, 1, 2 and 0.
     */
    class DownloadRunnable implements Runnable {
        @Override
        public void run() {

            DownloadTest.paused = false;

            DownloadTest.reset();
            int threadCount = DownloadTest.threadCount;
            int i;

            List<DownloadTest> tasks = new ArrayList<>();
            ArrayList<Thread> threads = new ArrayList<Thread>();

            for (i = 0; i < threadCount; i++) {

                Server downloadServer = selectServer(i);

                // Servers with an empty host, such as the empty Server returned when none is
                // reachable, are skipped, so downloadServerCount counts only started tasks.
                if (downloadServer != null && !TextUtils.isEmpty(downloadServer.getLocation().getHost())) {

                    downloadServerCount += 1;

                    // Download threads are numbered from 1 here, while upload tasks get indexes
                    // from 0.
                    DownloadTest download = new DownloadTest(downloadServer, i + 1, connectionType, getApplicationContext(), PrefsStore.getMeasurementMethod(BackgroundSpeedTestService.this).equals("1"));

                    tasks.add(download);
                    threads.add(new Thread(tasks.get(tasks.size() - 1)));
                }
            }

            for (i = 0; i < threads.size(); i++) {

                if (threads.get(i) != null) {
                    threads.get(i).start();
                }
            }

            // Polls every 100 ms until all tasks finish, the DownloadTest limit is reached or the
            // scheduler pauses. Each tick calls adjustLimit when data optimisation is on, samples
            // CPU and recomputes speed.
            while (!allDownloadsFinished(tasks) && DownloadTest.isWithinLimit() && !BackgroundScheduler.paused) {

                try {
                    long timeLimit = DownloadTest.timeLimit;
                    long elapsed = DownloadTest.SpeedStats.getElapsedTime();

                    // sample the signal once, near the end of the download phase
                    if (signalDbm == -99 && elapsed >= timeLimit * 0.90) {
                        // With the 9000 ms limit the sample is taken once the elapsed time reaches
                        // 8100 ms; with 13000 ms it is taken at 11700 ms.
                        signalDbm = NetworkUtils.getSignalDbm(BackgroundSpeedTestService.this);
                    }

                    if (PrefsStore.isOptimizeDataNew(BackgroundSpeedTestService.this)) {
                        DownloadTest.adjustLimit();
                    }

                    int load = Math.round(DeviceInfo.getCpuUsage() * 100);

                    if (testRunning) {
                        loadSum += load;
                        loadSamples += 1;
                    }

                    DownloadTest.SpeedStats.computeSpeed();

                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // startTestRun sets paused and this runnable clears it at its start, so true here
            // means the phase was paused from outside. The job then ends with no report.
            if (DownloadTest.paused) {
                jobFinished(jobParams, false);
                return;
            }

            // Speed is computed once more after the loop. It is stored and reported as a truncated
            // int, and 0 when no bytes arrived.
            double downloadSpeed = DownloadTest.SpeedStats.computeSpeed();

            if (DownloadTest.getBytesReceived() > 0) {

                BackgroundSpeedTestService.this.downloadSpeed = Double.valueOf(downloadSpeed).intValue();

                new ReportTask(BackgroundSpeedTestService.this, "download", NetworkUtils.getNetworkName(getApplicationContext()), longitude, latitude,
                        accuracy, locationProviderCode, startTimeSeconds, 2, Double.valueOf(downloadSpeed).intValue(),
                        DownloadTest.getBytesReceived(), false, downloadServerCount, Build.VERSION.RELEASE,
                        DeviceInfo.getVersionCode(getApplicationContext()), resultJson.toString(), fallbackMode).execute();
            } else {

                BackgroundSpeedTestService.this.downloadSpeed = 0;

                new ReportTask(BackgroundSpeedTestService.this, "download", NetworkUtils.getNetworkName(getApplicationContext()), longitude, latitude,
                        accuracy, locationProviderCode, startTimeSeconds, 2, 0,
                        DownloadTest.getBytesReceived(), false, downloadServerCount, Build.VERSION.RELEASE,
                        DeviceInfo.getVersionCode(getApplicationContext()), resultJson.toString(), fallbackMode).execute();
            }

            // Static counters are reset so the next run starts from zero.
            DownloadTest.reset();

            DeviceInfo.writeLogFile("background test download: " + BackgroundSpeedTestService.this.downloadSpeed, "light_background_tests_logfile.txt");

            if (!testRunning || BackgroundScheduler.paused) {
                jobFinished(jobParams, false);
                return;
            }

            startUploadTest();
        }

    }

    /**
     * Same rule as allPingsFinished: an empty list counts as finished.
     */
    private boolean allDownloadsFinished(List<DownloadTest> stepRuns) {

        int i;

        for (i = 0; i < stepRuns.size(); i++) {

            if (stepRuns.get(i).running) {
                return false;
            }
        }

        return true;
    }

    private void startUploadTest() {

        new Thread(new UploadRunnable()).start();
    }

    /**
     * Upload phase, built like the download phase but with UploadTask. After its report it calls
     * reportAndFinish, unless the run has ended or the scheduler paused.
     */
    class UploadRunnable implements Runnable {
        @Override
        public void run() {

            UploadTask.stopped = false;
            UploadTask.resetCounters();
            int threadCount = UploadTask.threadCount;
            int i;

            List<UploadTask> tasks = new ArrayList<>();
            ArrayList<Thread> threads = new ArrayList<>();

            for (i = 0; i < threadCount; i++) {

                Server uploadServer = selectServer(i);

                if (uploadServer != null && !TextUtils.isEmpty(uploadServer.getLocation().getHost())) {

                    uploadServerCount += 1;
                    UploadTask upload = new UploadTask(uploadServer, i, connectionType, getApplicationContext(), 0, PrefsStore.getMeasurementMethod(BackgroundSpeedTestService.this).equals("1"));

                    tasks.add(upload);
                    threads.add(new Thread(tasks.get(tasks.size() - 1)));
                }
            }

            for (i = 0; i < threads.size(); i++) {

                if (threads.get(i) != null) {
                    threads.get(i).start();
                }
            }

            // Polls every 100 ms until all uploads finish, time runs out or the scheduler pauses.
            // Each tick calls adjustTimeout when data optimisation is on and samples CPU.
            while (!allUploadsFinished(tasks) && UploadTask.hasTimeLeft() && !BackgroundScheduler.paused) {

                try {
                    if (PrefsStore.isOptimizeDataNew(BackgroundSpeedTestService.this)) {
                        UploadTask.adjustTimeout();
                    }

                    int load = Math.round(DeviceInfo.getCpuUsage() * 100);

                    if (testRunning) {
                        loadSum += load;
                        loadSamples += 1;
                    }

                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // startTestRun sets stopped and this runnable clears it, so true here means the phase
            // was stopped from outside.
            if (UploadTask.stopped) {
                jobFinished(jobParams, false);
                return;
            }

            // uploadSpeed is set from the stats first and is overwritten with 0 when no bytes were
            // sent.
            double uploadSpeed = UploadTask.UploadStats.getSpeed();
            BackgroundSpeedTestService.this.uploadSpeed = Double.valueOf(uploadSpeed).intValue();

            if (UploadTask.getTotalBytes() > 0) {

                new ReportTask(BackgroundSpeedTestService.this, "upload", NetworkUtils.getNetworkName(getApplicationContext()), longitude, latitude,
                        accuracy, locationProviderCode, startTimeSeconds, 2, Double.valueOf(uploadSpeed).intValue(),
                        UploadTask.getTotalBytes(), false, uploadServerCount, Build.VERSION.RELEASE,
                        DeviceInfo.getVersionCode(getApplicationContext()), resultJson.toString(), fallbackMode).execute();
            } else {

                BackgroundSpeedTestService.this.uploadSpeed = 0;

                new ReportTask(BackgroundSpeedTestService.this, "upload", NetworkUtils.getNetworkName(getApplicationContext()), longitude, latitude,
                        accuracy, locationProviderCode, startTimeSeconds, 2, 0,
                        UploadTask.getTotalBytes(), false, uploadServerCount, Build.VERSION.RELEASE,
                        DeviceInfo.getVersionCode(getApplicationContext()), resultJson.toString(), fallbackMode).execute();
            }

            UploadTask.resetCounters();

            DeviceInfo.writeLogFile("background test upload: " + BackgroundSpeedTestService.this.uploadSpeed, "light_background_tests_logfile.txt");

            if (!testRunning || BackgroundScheduler.paused) {
                jobFinished(jobParams, false);
            } else {
                reportAndFinish();
            }
        }
    }

    private boolean allUploadsFinished(List<UploadTask> uploadRuns) {
        int i;

        for (i = 0; i < uploadRuns.size(); i++) {

            if (uploadRuns.get(i).running) {
                return false;
            }
        }

        return true;
    }

    /**
     * Posts summary results to the mesh endpoint when none of the three values is -1, and also to
     * the user's post URL if one is set. It then clears the scheduler buffers, starts the final
     * submission that ends the job, and clears testRunning.
     */
    private void reportAndFinish() {

        if (downloadSpeed != -1 && uploadSpeed != -1 && latency != -1) {

            SpeedtestApi.postMeshResult(DeviceInfo.getDeviceUniqueId(getApplicationContext()), Integer.valueOf(latency).toString(), Integer.valueOf(jitter).toString(),
                    Integer.valueOf(downloadSpeed).toString(), Integer.valueOf(uploadSpeed).toString(), false, true, longitude, latitude,
                    accuracy, locationProviderCode, resultJson.toString());

            if (!TextUtils.isEmpty(PrefsStore.getPosturl(getApplicationContext()))) {

                SpeedtestApi.postResult(PrefsStore.getPosturl(getApplicationContext()), DeviceInfo.getDeviceUniqueId(getApplicationContext()),
                        Integer.valueOf(latency).toString(), Integer.valueOf(jitter).toString(), Integer.valueOf(downloadSpeed).toString(),
                        Integer.valueOf(uploadSpeed).toString(), Integer.valueOf(2).toString(), hostName, ipAddress, longitude,
                        latitude, accuracy, locationProviderCode, resultJson.toString(), "", PrefsStore.getPostkey(getApplicationContext()));
            }
        }

        BackgroundScheduler.clearBuffers();

        // The job ends later, in ResultSubmitTask.onPostExecute. testRunning is cleared right
        // after that task is queued.
        submitResults(providerName, hostName, ipAddress, latency, downloadSpeed, uploadSpeed, connectionType, operatorName);

        testRunning = false;
    }

    /**
     * Rebuilds resultJson first, so the final load average, jitter, signal sample, IPv6 flag,
     * client IP and fallback mode go into the submitted JSON. Of the parameters, only latency and
     * the two speeds are passed on.
     */
    private void submitResults(String provider, String host, String ip, int latency, int downloadSpeed, int uploadSpeed, int connectionType, String operator) {

        collectDeviceInfo();

        new ResultSubmitTask(this, longitude, latitude, accuracy,
                locationProviderCode, latency, downloadSpeed, uploadSpeed,
                resultJson.toString(), NetworkUtils.getNetworkName(getApplicationContext()), true).execute();
    }

    /**
     * Final background step, with all values copied at construction. It posts only while the
     * service is alive and online, but onPostExecute ends the job whenever the service is still
     * referenced, whether or not the post ran.
     */
    private static class ResultSubmitTask extends AsyncTask<Void, Void, Void> {

        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int locationProvider;
        private final int latency;
        private final int downloadSpeed;
        private final int uploadSpeed;
        private final String deviceJson;
        private final String networkName;
        private final boolean submit;

        private final WeakReference<BackgroundSpeedTestService> contextRef;

        ResultSubmitTask(BackgroundSpeedTestService service, double longitude,
                         double latitude, double accuracy, int locationProvider,
                         int latency, int downloadSpeed, int uploadSpeed,
                         String deviceJson, String networkName, boolean submit) {

            contextRef = new WeakReference<>(service);
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.locationProvider = locationProvider;
            this.latency = latency;
            this.downloadSpeed = downloadSpeed;
            this.uploadSpeed = uploadSpeed;
            this.deviceJson = deviceJson;
            this.networkName = networkName;
            this.submit = submit;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... aVoid) {

            if (contextRef != null) {
                BackgroundSpeedTestService context = contextRef.get();

                if (context != null && NetworkUtils.isNetworkAvailable(context))  {
                    SpeedtestApi.postDeviceStats(longitude, latitude, accuracy, locationProvider, 2,
                            latency, downloadSpeed, uploadSpeed, deviceJson, networkName, submit, 1, DeviceInfo.getDeviceUniqueId(context));
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            if (contextRef != null) {
                BackgroundSpeedTestService context = contextRef.get();

                if (context != null)  {
                    context.jobFinished(context.jobParams, false);
                }
            }
        }
    }


    /**
     * Sends one phase report (latency, download or upload) in the background. Unlike
     * ResultSubmitTask, it never ends the job.
     */
    private static class ReportTask extends AsyncTask<Void, Void, Void> {

        private final String testType;
        private final String networkLabel;
        private final double longitude;
        private final double latitude;
        private final double accuracy;
        private final int locationProvider;
        private final long startTimeSeconds;
        /**
         * Every call shown passes 2 for appId and false for failed.
         */
        private final int appId;
        private final int value;
        private final long byteCount;
        private final boolean failed;
        private final int serverCount;
        private final String osRelease;
        private final int versionCode;
        private final String jsonText;
        private final int fallbackFlag;

        private final WeakReference<BackgroundSpeedTestService> contextRef;

        ReportTask(BackgroundSpeedTestService service, String testType,
                   String networkLabel, double longitude, double latitude, double accuracy,
                   int locationProvider, long startTimeSeconds, int appId, int value,
                   long byteCount, boolean failed, int serverCount, String osRelease,
                   int versionCode, String jsonText, int fallbackFlag) {

            contextRef = new WeakReference<>(service);
            this.testType = testType;
            this.networkLabel = networkLabel;
            this.longitude = longitude;
            this.latitude = latitude;
            this.accuracy = accuracy;
            this.locationProvider = locationProvider;
            this.startTimeSeconds = startTimeSeconds;
            this.appId = appId;
            this.value = value;
            this.byteCount  = byteCount;
            this.failed = failed;
            this.serverCount = serverCount;
            this.osRelease = osRelease;
            this.versionCode = versionCode;
            this.jsonText = jsonText;
            this.fallbackFlag = fallbackFlag;
        }

        /**
         * Rebuilds device data before the post. jsonText was already read from resultJson when the
         * task was built, so this refresh reaches the following reports, not this one.
         */
        @Override
        public void onPreExecute() {
            if (contextRef != null) {
                BackgroundSpeedTestService context = contextRef.get();

                if (context != null) {

                    context.collectDeviceInfo();
                }
            }
        }

        @Override
        public Void doInBackground(Void... aVoid) {

            if (contextRef != null) {
                BackgroundSpeedTestService context = contextRef.get();

                if (context != null && NetworkUtils.isNetworkAvailable(context)) {

                    SpeedtestApi.postAndroidResult(testType, networkLabel, longitude, latitude, accuracy,
                            locationProvider, startTimeSeconds, appId, value, byteCount,
                            failed, serverCount, osRelease, versionCode, jsonText, fallbackFlag, 1);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {}
    }

    /**
     * Builds a new resultJson from the DeviceInfo helpers, Wi-Fi details, phone listener values
     * and this service's fields. It runs at job start, on location-service connect or failure,
     * before each phase report and before the final submission, so each call picks up the newer
     * field values.
     */
    private void collectDeviceInfo() {

        cellCount = 0;
        cellNeighborCount = 0;
        startLoad = Math.round(DeviceInfo.getCpuUsage() * 100);

        resultJson = new JSONObject();

        DeviceInfo.putDeviceId(this, resultJson);
        DeviceInfo.putSubscriberId(this, resultJson);
        DeviceInfo.putNetworkOperatorName(this, resultJson);
        DeviceInfo.putNetworkOperator(this, resultJson);
        DeviceInfo.putNetworkCountryIso(this, resultJson);
        DeviceInfo.putBatteryInfo(this, resultJson);
        DeviceInfo.putMemoryInfo(this, resultJson);
        DeviceInfo.putStorageInfo(this, resultJson);
        DeviceInfo.putDisplayInfo(this, resultJson);
        DeviceInfo.putSimOperatorName(this, resultJson);
        DeviceInfo.putSimOperator(this, resultJson);
        DeviceInfo.putSimCountryIso(this, resultJson);
        DeviceInfo.putIpAddress(resultJson);
        DeviceInfo.putRoamingFlag(this, resultJson);
        DeviceInfo.putNetworkSubType(this, resultJson);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            DeviceInfo.putSubscriptionInfo(this, resultJson);
        }

        // Wi-Fi details are added only when Wi-Fi is on and connection info exists: three
        // getWifiSignal variants, quality from RSSI as "52", frequency as "58" (-1 before
        // Lollipop) and link speed as "59".
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled()) {

            WifiInfo wifi = wm.getConnectionInfo();

            if (wifi != null) {
                DeviceInfo.getWifiSignal(this, wifi, 0, resultJson);
                DeviceInfo.getWifiSignal(this, wifi, 1, resultJson);
                DeviceInfo.getWifiSignal(this, wifi, 2, resultJson);

                if (resultJson != null) {
                    try {
                        resultJson.put("52", DeviceInfo.rssiToQuality(wifi.getRssi()));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            resultJson.put("58", wifi.getFrequency());
                        } else {
                            resultJson.put("58", -1);
                        }

                        resultJson.put("59", wifi.getLinkSpeed());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        DeviceInfo.putStringIfPresent(Build.MANUFACTURER, resultJson, "22");
        DeviceInfo.putStringIfPresent(Build.MODEL, resultJson, "23");

        DeviceInfo.putOsRelease(resultJson);

        DeviceInfo.putCellInfo(this, resultJson, cellCount, cellNeighborCount);
        DeviceInfo.checkLocationStub(this, resultJson, cellCount, cellNeighborCount);
        DeviceInfo.putCellLocation(this, resultJson, cellCount, cellNeighborCount);

        // The listener's asu and dBm values stay at 99 until its first signal callback.
        if (phoneListener != null) {
            DeviceInfo.putSignalAsuLevel(resultJson, phoneListener.asuLevel);
            DeviceInfo.putSignalDbm(resultJson, phoneListener.signalDbm);
        }

        DeviceInfo.putLocaleInfo(this, resultJson);
        DeviceInfo.putTrafficByApp(this, resultJson);

        DeviceInfo.putTimeInfo(resultJson);
        DeviceInfo.putKernelInfo(resultJson);
        DeviceInfo.putCpuInfo(this, resultJson);
        DeviceInfo.putSettingsInfo(this, resultJson);

        if (resultJson != null) {
            try {

                resultJson.put("42", initialLoad);
                resultJson.put("43", startLoad);

                // Integer average: a loadSum of 250 over 3 samples gives 83. With no samples 0 is
                // written, which avoids dividing by zero.
                if (loadSamples != 0) {
                    resultJson.put("44", loadSum / loadSamples);
                } else {
                    resultJson.put("44", 0);
                }

                resultJson.put("48", DeviceInfo.getKernelVersion(getApplicationContext()));
                resultJson.put("49", PrefsStore.getMeasurementMethod(this).equals("1"));
                resultJson.put("50", "Auto");
                resultJson.put("51", NetworkUtils.getSignalDbm(this));
                resultJson.put("36", totalTimeMs);
                resultJson.put("37", locationElapsedNanos);
                resultJson.put("53", locationStatus);
                resultJson.put("64", locationMockState);
                resultJson.put("56", downloadTarget);
                resultJson.put("57", uploadTarget);
                resultJson.put("61", 0);
                resultJson.put("62", jitter);
                resultJson.put("63", DeviceInfo.isProVersion(this));
                resultJson.put("65", DeviceInfo.getCpuMaxFrequency(this));
                resultJson.put("66", DeviceInfo.getCpuCount(this));
                resultJson.put("67", signalDbm);
                resultJson.put("68", DeviceInfo.getSocketType(this));
                // True when at least one selected server resolved to an IPv6 address.
                resultJson.put("69", ipv6Count > 0);
                resultJson.put("70", clientIp);
                resultJson.put("79", DeviceInfo.getCpuModel(this));
                resultJson.put("80", DeviceInfo.getCpuVendor(this));
                resultJson.put("82", DeviceInfo.isCharging(this));
                resultJson.put("83", fallbackMode);


                if (phoneListener != null) {
                    resultJson.put("239", phoneListener.manualSelection);
                    resultJson.put("240", phoneListener.roaming);
                    resultJson.put("241", phoneListener.serviceState);
                    resultJson.put("242", phoneListener.operatorNumeric);
                }

                resultJson.put("appid", Integer.valueOf(2).toString());

                // servers_list is computed through selectServer, so each collect also resolves
                // hosts and can raise ipv6Count.
                resultJson.put("servers_list", buildServerListJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // json array of servers
    private String buildServerListJson() {
        // Joins the ids with commas inside brackets, without quoting: ids 5 and 7 give "[5,7]",
        // and no servers give "[]".
        ArrayList<Server> selectedServers = pickServers(true);

        String result = "[";
        for (int i = 0; i < selectedServers.size(); i++) {
            result = (i == 0 ? new StringBuilder().append(result) : new StringBuilder().append(result).append(",")).append(selectedServers.get(i).getId()).toString();
        }
        return result + "]";
    }

    /**
     * Returns true in every branch, so the job stays active until something calls jobFinished.
     * Work goes ahead only when crowd testing is on with a positive interval and the filter below
     * passes; otherwise the job ends here.
     */
    @Override
    public boolean onStartJob(JobParameters jobParams) {


        this.jobParams = jobParams;

        // The listener is registered before filtering so collectDeviceInfo can read its values.
        // onDestroy removes it.
        phoneListener = new PhoneSignalListener();
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);

        boolean autoFreqIsSet = PrefsStore.isCrowdTesting(this) && PrefsStore.getCrowdInterval(this) > 0;

        if (autoFreqIsSet) {

            // The next test is cancelled and rescheduled before filtering, so it is set up even
            // when this run is filtered out or fails later.
            BackgroundScheduler.cancelBackgroundTest();

            BackgroundScheduler.scheduleBackgroundTest();

            // Net type preference 1 accepts any network, 2 needs network type 1, and 3 needs type
            // 2 or 3. State preference 1 accepts any state, 2 needs charging and 3 needs not
            // charging. The scheduler must not be paused and a network must be available.
            boolean isBackgroundFilterOk = !BackgroundScheduler.paused &&
                    NetworkUtils.isNetworkAvailable(this) &&
                    ((PrefsStore.getCrowdNetType(this) == 1) ||
                            (NetworkUtils.getNetworkType(this) == 1 && PrefsStore.getCrowdNetType(this) == 2) ||
                            (NetworkUtils.getNetworkType(this) == 2 && PrefsStore.getCrowdNetType(this) == 3) ||
                            (NetworkUtils.getNetworkType(this) == 3 && PrefsStore.getCrowdNetType(this) == 3)) &&
                            ((PrefsStore.getCrowdState(this) == 1) ||
                                    (DeviceInfo.isCharging(this) && PrefsStore.getCrowdState(this) == 2) ||
                                    (!DeviceInfo.isCharging(this) && PrefsStore.getCrowdState(this) == 3));

            if (isBackgroundFilterOk) {

                DeviceInfo.writeLogFile("background test started", "light_background_tests_logfile.txt");

                collectDeviceInfo();

                // With Play services the fused client is connected and the callbacks above carry
                // on. Without it, the LocationFixer path is used directly.
                if (isPlayServicesAvailable()) {

                    locationStartMillis = System.currentTimeMillis();
                    apiClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();

                    if (apiClient != null) {
                        apiClient.connect();
                    }
                } else {

                    requestFallbackLocation();
                }

                // Server lookup starts without waiting for a location; ServerLookupTask waits up
                // to 2 s for coordinates.
                startServerLookup();
            } else {

                DeviceInfo.writeLogFile("background test net/state failed or app working", "light_background_tests_logfile.txt");

                // When the crowd interval is above 600 (10 × 60), the schedule is replaced through
                // scheduleRepeating before the job ends.
                if (PrefsStore.getCrowdInterval(this) > 10 * 60) {
                    BackgroundScheduler.cancelBackgroundTest();
                    BackgroundScheduler.scheduleRepeating();
                }

                jobFinished(jobParams, false);
            }
        } else {

            // Crowd testing is off or the interval is not positive, so scheduled tests are
            // cancelled and the job ends.
            BackgroundScheduler.cancelBackgroundTest();

            jobFinished(jobParams, false);
        }

        return true;
    }

    /**
     * Only logs. Returning true asks the scheduler to reschedule, and running phase threads get no
     * signal from here.
     */
    @Override
    public boolean onStopJob(JobParameters jobParams) {

        DeviceInfo.writeLogFile("background test stop job", "light_background_tests_logfile.txt");

        return true;
    }

    /**
     * Stops fused updates only while the client is connected.
     */
    private void removeLocationUpdates() {

        if (apiClient != null && apiClient.isConnected()) {

            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    /**
     * locationIntervalUnit is 1000, so the request is given 30000 and 120000. locationStartMillis
     * is set again here (onStartJob set it for the last known location), and totalTimeMs for a
     * fused update is measured from this moment.
     */
    private void startTestRunLocation() {

        Integer locationPermissionCode = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? 1 : null;

        if (apiClient != null && apiClient.isConnected() && locationPermissionCode != null) {

            LocationRequest mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(locationIntervalUnit * 30);
            mLocationRequest.setExpirationDuration(locationIntervalUnit * 120);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            locationStartMillis = System.currentTimeMillis();
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
        } else {

            if (locationPermissionCode != null) {

                requestFallbackLocation();
            }
        }
    }

    /**
     * True only when Play services reports SUCCESS for this device.
     */
    private boolean isPlayServicesAvailable() {

        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }


    /**
     * Fallback location through LocationFixer, created on the main looper. High accuracy is
     * requested only when fine permission is granted. fixStartTime is captured before posting, so
     * totalTimeMs includes the wait for the main thread.
     */
    private void requestFallbackLocation() {

        boolean enableHighAccuracy = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        long fixStartTime = System.currentTimeMillis();

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {

                LocationFixer locationFixer = new LocationFixer(30000, 500, enableHighAccuracy, true);
                locationFixer.requestLocation(BackgroundSpeedTestService.this, new FallbackListener());
            }

            class FallbackListener implements LocationFixer.LocationCallback {

                /**
                 * A failed fix puts back the 91/181 sentinels that ServerLookupTask checks, zeroes
                 * the other fields and sets status and mock state to -2.
                 */
                @Override
                public void onNoFix() {

                    latitude = 91.0;
                    longitude = 181.0;
                    accuracy = 0;
                    locationElapsedNanos = 0;
                    locationProviderCode = 0;
                    locationStatus = -2;
                    locationMockState = -2;

                    totalTimeMs = System.currentTimeMillis() - fixStartTime;

                    if (resultJson != null) {
                        try {
                            resultJson.put("36", totalTimeMs);
                            resultJson.put("37", locationElapsedNanos);
                            resultJson.put("53", locationStatus);
                            resultJson.put("64", locationMockState);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    DeviceInfo.writeLogFile("background test fallback fix not ok", "light_background_tests_logfile.txt");
                }

                @Override
                public void onLocation(double latitudeDegrees, double longitudeDegrees,
                              float accuracyMeters, long timeElapsedNanos,
                              int providerCode, boolean successfulFix, int mockState) {

                    latitude = latitudeDegrees;
                    longitude = longitudeDegrees;
                    accuracy = accuracyMeters;
                    locationElapsedNanos = timeElapsedNanos;
                    locationProviderCode = providerCode;
                    // Status 1 for a fix the fixer reports as successful, 0 otherwise.
                    locationStatus = successfulFix ? 1 : 0;
                    locationMockState = mockState;

                    totalTimeMs = System.currentTimeMillis() - fixStartTime;

                    if (resultJson != null) {

                        try {

                            resultJson.put("36", totalTimeMs);
                            resultJson.put("37", locationElapsedNanos);
                            resultJson.put("53", locationStatus);
                            resultJson.put("64", locationMockState);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    DeviceInfo.writeLogFile("background test fallback fix ok", "light_background_tests_logfile.txt");
                }
            }
        });
    }

    /**
     * Disconnects the location client if connected and stops phone-state callbacks before the
     * service is torn down.
     */
    @Override
    public void onDestroy() {

        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }

        if (phoneListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    /**
     * Keeps the latest service state and signal values for collectDeviceInfo. asuLevel and
     * signalDbm stay at 99 until the first signal callback.
     */
    public static class PhoneSignalListener extends PhoneStateListener {

        public boolean manualSelection;
        public boolean roaming;
        public int serviceState;
        public String operatorNumeric;
        public int asuLevel = 99;
        public int signalDbm = 99;

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            // Roaming, service state and operator code are written as keys "240" to "242", and
            // manual selection as "239".
            manualSelection = serviceState.getIsManualSelection();
            roaming = serviceState.getRoaming();
            this.serviceState = serviceState.getState();
            operatorNumeric = serviceState.getOperatorNumeric();
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // The raw strength is handed to DeviceInfo before the asu and dBm values are read from
            // it.
            DeviceInfo.updateSignalStrength(signalStrength);

            asuLevel = DeviceInfo.readAsuLevel(signalStrength);
            signalDbm = DeviceInfo.readDbm(signalStrength);
        }
    }

    /**
     * Used by ServerSelectTask to hand its Integer result to the code that starts the test run.
     */
    public interface ServerCallback {
        void onResult(Object obj);
    }
}
