/*
 * Maps each setting to one key in one file and reads or writes it through
 * Context.getSharedPreferences on every call, so the class holds no state of its own. A getter
 * returns its literal default until a setter for the same file and key commits. Each key holds one
 * type: reading it with a typed getter that does not match the setter's put method throws
 * ClassCastException.
 */
package olow.speedtest;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors over three SharedPreferences files: "myPrefs" for general settings,
 * "bg_test_prefs" for the crowd_* values and app_is_working, and "mesh_prefs" for the mesh values.
 * A getter and its setter must use the same file name and key. If they differ, reads fall back to
 * the getter's default. Every setter uses commit(), which blocks until the write finishes and
 * returns false if it failed. Accessors opened with MODE_MULTI_PROCESS recheck the file on each
 * call, so writes from another process are seen. Those opened with MODE_PRIVATE may return the copy
 * already cached in this process.
 */
public class PrefsStore {
    /**
     * Paired with isOldDatabaseMigrated on the same file and key, which reads false until this
     * commits true.
     */
    public static boolean setOldDatabaseMigrated(Context context, boolean old_database_migrated) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putBoolean("old_database_migrated", old_database_migrated);
        return prefs.commit();
    }

    /**
     * Reads false until optimize_data_new is committed to myPrefs under a boolean.
     */
    public static boolean isOptimizeDataNew(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("optimize_data_new", false);
    }

    /**
     * Paired with getPolicyWindow, which opens myPrefs the same way and reads 1 when the key is
     * absent.
     */
    public static boolean setPolicyWindow(Context context, int policy_window) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("policy_window", policy_window);
        return prefs.commit();
    }

    /**
     * Reads 172800 until setCrowdInterval commits crowd_interval to bg_test_prefs.
     */
    public static int getCrowdInterval(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("crowd_interval", 172800);
    }

    /**
     * Paired with getShowAds, which reads 1 when showads is absent.
     */
    public static boolean setShowAds(Context context, int showads) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("showads", showads);
        return prefs.commit();
    }

    /**
     * Reads 1 until setCrowdNetType commits this key to bg_test_prefs.
     */
    public static int getCrowdNetType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("crowd_net_type", 1);
    }

    /**
     * Reads 1 until setCrowdState commits this key to bg_test_prefs.
     */
    public static int getCrowdState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getInt("crowd_state", 1);
    }

    /**
     * crowd_testing is kept in myPrefs rather than in bg_test_prefs with the crowd_* values, so
     * anything writing it must use myPrefs. When absent it reads true.
     */
    public static boolean isCrowdTesting(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("crowd_testing", true);
    }

    /**
     * Opens bg_test_prefs with MODE_MULTI_PROCESS, so a value committed by another process is
     * seen. When absent it reads false.
     */
    public static boolean isAppWorking(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("app_is_working", false);
    }

    /**
     * Paired with setShouldReloadInit, both in MODE_PRIVATE; reads false until that commits true.
     */
    public static boolean shouldReloadInit(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("should_reload_init", false);
    }

    /**
     * Paired with setPrivacyPolicyDialogShown; reads false until that commits true.
     */
    public static boolean isPrivacyPolicyDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("privacy_policy_dialog_shown", false);
    }

    public static int getPolicyWindow(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("policy_window", 1);
    }

    /**
     * Reads true when background_monitoring has never been written.
     */
    public static boolean isBackgroundMonitoring(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("background_monitoring", true);
    }

    public static int getShowAds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getInt("showads", 1);
    }

    public static boolean isVoteAndRemoveClicked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("vote_and_remove_clicked", false);
    }

    /**
     * Paired with setFeedbackDialogShown, both in MODE_PRIVATE on myPrefs.
     */
    public static boolean isFeedbackDialogShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("feedback_dialog_shown", false);
    }

    /**
     * Paired with setUniqInstallId on the same file and key, and returns the default until that
     * commits.
     */
    public static String getUniqInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("UniqInstallID", "");
    }

    /**
     * posturl and postkey are separate keys written by setPosturl and setPostkey, so each returns
     * its default on its own until its setter runs.
     */
    public static String getPosturl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("posturl", "");
    }

    public static String getPostkey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("postkey", "");
    }

    public static boolean isOldDatabaseMigrated(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getBoolean("old_database_migrated", false);
    }

    /**
     * Reads the text "date" until setOrd commits another string under the same key.
     */
    public static String getOrd(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getString("ord", "date");
    }

    /**
     * Stored as a String, so the default is the text "0" and any writer must use putString for
     * this key.
     */
    public static String getMeasurementMethod(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("measurement_method", "0");
    }

    /**
     * Reads false until global_debug is committed as a boolean.
     */
    public static boolean isGlobalDebug(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getBoolean("global_debug", false);
    }

    /**
     * Stored as a String with the text "-1" as default; setTestsServer writes it with putString,
     * matching this getter.
     */
    public static String getTestsServer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("tests_server", "-1");
    }

    /**
     * Stored with putFloat, matching getSocketTimeout's getFloat and its default of 2.0.
     */
    public static boolean setSocketTimeout(Context context, float sockettimeout) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putFloat("sockettimeout", sockettimeout);
        return prefs.commit();
    }

    /**
     * Paired with getVoteInterval, which reads 3 when voteinterval is absent.
     */
    public static boolean setVoteInterval(Context context, int voteInterval) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("voteinterval", voteInterval);
        return prefs.commit();
    }

    public static boolean setTestsServer(Context context, String tests_server) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putString("tests_server", tests_server);
        return prefs.commit();
    }

    public static int getVoteInterval(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getInt("voteinterval", 3);
    }

    /**
     * mesh_interval is stored in mesh_prefs; getMeshInterval reads 30 until this commits.
     */
    public static boolean setMeshInterval(Context context, int meshInterval) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("mesh_interval", meshInterval);
        return prefs.commit();
    }

    /**
     * Paired with getFireprobeServersData, both on myPrefs with MODE_MULTI_PROCESS.
     */
    public static boolean setFireprobeServersData(Context context, String fireprobe_servers_data) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putString("fireprobe_servers_data", fireprobe_servers_data);
        return prefs.commit();
    }

    public static boolean setShouldReloadInit(Context context, boolean should_reload_init) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("should_reload_init", should_reload_init);
        return prefs.commit();
    }

    public static int getMeshInterval(Context context) {
        return context.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS).getInt("mesh_interval", 30);
    }

    /**
     * Paired with getMeshThreshold, which reads 40 until this commits.
     */
    public static boolean setMeshThreshold(Context context, int meshThreshold) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("mesh_threshold", meshThreshold);
        return prefs.commit();
    }

    public static boolean setUniqInstallId(Context context, String UniqInstallID) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putString("UniqInstallID", UniqInstallID);
        return prefs.commit();
    }

    public static boolean setPrivacyPolicyDialogShown(Context context, boolean privacy_policy_dialog_shown) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("privacy_policy_dialog_shown", privacy_policy_dialog_shown);
        return prefs.commit();
    }

    public static int getMeshThreshold(Context context) {
        return context.getSharedPreferences("mesh_prefs", Context.MODE_MULTI_PROCESS).getInt("mesh_threshold", 40);
    }

    /**
     * testsCounter is opened with MODE_PRIVATE. getTestsCounter returns 0 until this is called.
     */
    public static boolean setTestsCounter(Context context, int testsCounter) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        prefs.putInt("testsCounter", testsCounter);
        return prefs.commit();
    }

    public static boolean setPosturl(Context context, String posturl) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putString("posturl", posturl);
        return prefs.commit();
    }

    public static int getTestsCounter(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getInt("testsCounter", 0);
    }

    /**
     * Supplies the value getCrowdInterval returns in place of its default.
     */
    public static boolean setCrowdInterval(Context context, int crowdInterval) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("crowd_interval", crowdInterval);
        return prefs.commit();
    }

    public static boolean setPostkey(Context context, String postkey) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putString("postkey", postkey);
        return prefs.commit();
    }

    public static boolean setFeedbackDialogShown(Context context, boolean feedbackDialogShown) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("feedback_dialog_shown", feedbackDialogShown);
        return prefs.commit();
    }

    public static float getSocketTimeout(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getFloat("sockettimeout", 2.0f);
    }

    public static boolean setCrowdNetType(Context context, int netType) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("crowd_net_type", netType);
        return prefs.commit();
    }

    public static boolean setOrd(Context context, String ord) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putString("ord", ord);
        return prefs.commit();
    }

    public static String getFireprobeServersData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS);
        return prefs.getString("fireprobe_servers_data", "");
    }

    public static boolean setCrowdState(Context context, int crowdState) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("crowd_state", crowdState);
        return prefs.commit();
    }

    /**
     * Base URL of the speed-test HTTP API (SpeedtestApi), a setting: empty until it is set, and
     * then no request is made.
     */
    public static String getApiUrl(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getString("api_url", "");
    }

    /**
     * database_checked is read and written with MODE_PRIVATE on both sides, and reads false when
     * absent.
     */
    public static boolean isDatabaseChecked(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getBoolean("database_checked", false);
    }

    public static boolean setDatabaseChecked(Context context, boolean database_checked) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("database_checked", database_checked);
        return prefs.commit();
    }

    /**
     * Reads 0 when rate_prompt_mode is absent.
     */
    public static int getRatePromptMode(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getInt("rate_prompt_mode", 0);
    }

    /**
     * Reads false when rate_prompt_done is absent.
     */
    public static boolean isRatePromptDone(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getBoolean("rate_prompt_done", false);
    }

    /**
     * This setter and the thread, time and ping setters below each commit on their own. Storing
     * several values takes several blocking writes, and a failure in one leaves the values already
     * committed in place.
     */
    public static boolean setTestInterval(Context context, int testInterval) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("test_interval", testInterval);
        return prefs.commit();
    }

    public static boolean setUploadThreads(Context context, int uploadThreads) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("upload_threads", uploadThreads);
        return prefs.commit();
    }

    public static boolean setDownloadThreads(Context context, int downloadThreads) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("download_threads", downloadThreads);
        return prefs.commit();
    }

    public static boolean setUploadTime(Context context, int uploadTime) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("upload_time", uploadTime);
        return prefs.commit();
    }

    public static boolean setDownloadTime(Context context, int downloadTime) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("download_time", downloadTime);
        return prefs.commit();
    }

    public static boolean setPingCount(Context context, int pingCount) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("ping_count", pingCount);
        return prefs.commit();
    }

    /**
     * Last of the bg_test_prefs setters; like the others it opens the file with
     * MODE_MULTI_PROCESS.
     */
    public static boolean setPingTimeout(Context context, int pingTimeout) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("bg_test_prefs", Context.MODE_MULTI_PROCESS).edit();
        prefs.putInt("ping_timeout", pingTimeout);
        return prefs.commit();
    }
}
