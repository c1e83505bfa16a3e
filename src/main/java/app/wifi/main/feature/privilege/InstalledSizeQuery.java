/*
 * Fills the shared sizes map, keyed by package name, with each installed app's code, data and
 * cache bytes summed. query does nothing below Android O or without usage access. It runs on the
 * calling thread, adds or overwrites entries, and never removes any.
 */
package app.wifi.main.feature.privilege;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;
import android.os.storage.StorageManager;

import java.util.HashMap;
import java.util.Map;

import ss.OLOApplication;

/**
 * The sizes of the installed apps (code, data and cache, in bytes), read through the storage
 * stats that usage access opens.
 */
public final class InstalledSizeQuery {
    public static final Map<String, Long> sizes = new HashMap<>();

    public static void query() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !PrivilegeChecker.isGranted()) {
            return;
        }
        Context context = OLOApplication.Companion.getContext();
        StorageStatsManager manager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            try {
                // An app whose stats can't be read is skipped and keeps any earlier entry.
                StorageStats stats = manager.queryStatsForPackage(StorageManager.UUID_DEFAULT, info.packageName, Process.myUserHandle());
                // Writes lock the map itself; readers on other threads should lock it too.
                synchronized (sizes) {
                    sizes.put(info.packageName, stats.getAppBytes() + stats.getDataBytes() + stats.getCacheBytes());
                }
            } catch (Exception ignored) {
            }
        }
    }
}
