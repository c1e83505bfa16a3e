/*
 * Builds a list of apps that are currently running and that request a permission from
 * AppBoosterInfo.PERMISSIONS. getRunningApps gathers package names in one of two ways. On Android
 * O and later it uses a recent-packages source. Otherwise it calls getRunningProcesses, which by
 * SDK level reads the system process list, the running services, or a root ps listing. Each name
 * passes several filters: input methods, com.google.android packages, a fixed whitelist and
 * duplicates. It then goes to loadAppInfo, which drops system apps and fills in the label, icon,
 * ignore flag and network-permission flag. The result holds at most 50 apps.
 */
package com.zennora.scan.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;

import app.model3.AppBoosterInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ss.OLOApplication;

public final class AppInfoLoader {
    /**
     * These statics need OLOApplication's context to be ready when the class first loads.
     */
    private static final PackageManager packageManager = OLOApplication.Companion.getContext().getPackageManager();
    /**
     * Packages that are never listed: the app's own package plus a fixed set of other package
     * names.
     */
    private static final List<String> whitelist = Arrays.asList(new String[]{OLOApplication.Companion.getContext().getPackageName(), "com.android.vending", "com.easyx.coolermaster", "com.netqin.aotkiller", "com.netqin.mobileguard", "com.netqin.mm", "com.zrgiu.antivirus", "com.netqin.ps", "com.nqmobile.battery", "com.picoo.newlynx", "com.picoo.antivirus", "com.nqmobile.antivirus20"});

    // Parses the output of "ps" into process records
    private static List<ActivityManager.RunningAppProcessInfo> getProcessesFromPs(Context context) {
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        String[] lines = RootShell.getInstance().exec("ps").toString().split("\n");
        // Starts at row 1 to skip the header. A row is used only if it splits into exactly 9
        // whitespace-separated columns. Column 2 must parse to an integer above 10 and column 3
        // must parse at all. Column 1 gives the pid, and column 8 is the name, which must resolve
        // to an installed package or the row is dropped.
        for (int i = 1; i < lines.length; i++) {
            String[] columns = lines[i].split("[\\s]+");
            if (columns.length == 9) {
                try {
                    if (Integer.parseInt(columns[2]) > 10) {
                        Integer.parseInt(columns[3]);
                        String name = columns[8];
                        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(name, 0);
                            runningAppProcessInfo.uid = packageInfo.applicationInfo.uid;
                            // The pid comes from the ps row, but the uid and process name come
                            // from the package record. pkgList holds that process name as its only
                            // entry.
                            runningAppProcessInfo.processName = packageInfo.applicationInfo.processName;
                            runningAppProcessInfo.pid = Integer.parseInt(columns[1]);
                            runningAppProcessInfo.pkgList = new String[]{packageInfo.applicationInfo.processName};
                            processes.add(runningAppProcessInfo);
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return processes;
    }

    private static List<ActivityManager.RunningAppProcessInfo> getProcessesFromServices(Context context) {
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // Integer.MAX_VALUE asks for every running service. Each service becomes its own record,
        // so a package with several services appears several times here; getRunningApps removes
        // these duplicates later.
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            String process = runningServiceInfo.process;
            // A process such as com.example:remote is cut at the colon to com.example for pkgList,
            // while processName keeps the full name.
            if (process.contains(":")) {
                process = process.substring(0, process.indexOf(":"));
            }
            try {
                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
                runningAppProcessInfo.pkgList = new String[]{process};
                runningAppProcessInfo.pid = runningServiceInfo.pid;
                runningAppProcessInfo.processName = runningServiceInfo.process;
                runningAppProcessInfo.uid = runningServiceInfo.uid;
                processes.add(runningAppProcessInfo);
            } catch (Exception ignored) {
            }
        }
        return processes;
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
        Context context = OLOApplication.Companion.getContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // Up to Lollipop the system process list is returned directly. From N the records are
        // built from running services, and between the two from ps.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk <= Build.VERSION_CODES.LOLLIPOP) {
            return activityManager.getRunningAppProcesses();
        }
        processes.addAll(sdk >= Build.VERSION_CODES.N ? getProcessesFromServices(context) : getProcessesFromPs(context));
        return processes;
    }

    public static ArrayList<AppBoosterInfo> getRunningApps(String... ignoredPackages) {
        ArrayList<AppBoosterInfo> apps = new ArrayList<>();
        ArrayList<String> packageNames = new ArrayList<>();
        // On O and later only the recent-package source is used, and a null from it leaves the
        // list empty. Earlier versions take the first pkgList entry of each process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<String> recentPackageNames = RecentPackageSource.getRecentPackageNames();
            if (recentPackageNames != null) {
                packageNames.addAll(recentPackageNames);
            }
        } else {
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : getRunningProcesses()) {
                packageNames.add(runningAppProcessInfo.pkgList[0]);
            }
        }
        // Returns an empty list, not null, when no names were found.
        if (packageNames.isEmpty()) {
            return apps;
        }
        // seen records each package already added, so a package reported by several processes or
        // services is listed once. Only names that passed every check go into it.
        HashMap<String, AppBoosterInfo> seen = new HashMap<>(packageNames.size());
        for (String name : packageNames) {
            // A name is skipped if it is empty, if any of its services requires BIND_INPUT_METHOD,
            // if it starts with com.google.android, if it is whitelisted, or if it was already
            // added.
            if (!TextUtils.isEmpty(name) && !PackageChecks.hasInputMethodService(name) && !name.startsWith("com.google.android") && !whitelist.contains(name) && seen.get(name) == null) {
                AppBoosterInfo info = loadAppInfo(name, ignoredPackages);
                if (info != null && info.networkPermission) {
                    // The size check runs before each add. When apps already holds 50 entries
                    // (size above 49), the next qualifying app ends the loop, so the list never
                    // exceeds 50.
                    if (apps.size() > 49) {
                        break;
                    }
                    seen.put(name, info);
                    apps.add(info);
                }
            }
        }
        seen.clear();
        return apps;
    }

    /**
     * Returns null for an unknown package or for a system app, including an updated system app.
     * Otherwise it returns a record whose networkPermission is true only when at least one
     * requested permission appears in AppBoosterInfo.PERMISSIONS.
     */
    private static AppBoosterInfo loadAppInfo(String packageName, String... ignoredPackages) {
        AppBoosterInfo appBoosterInfo = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = OLOApplication.Companion.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (packageInfo != null && !PackageChecks.isSystemApp(packageInfo.applicationInfo)) {
            appBoosterInfo = new AppBoosterInfo();
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            String name = packageInfo.packageName;
            appBoosterInfo.appName = applicationInfo.loadLabel(packageManager).toString();
            appBoosterInfo.packageName = name;
            boolean ignored;
            // The caller's array is sorted in place so binarySearch gives correct answers. As a
            // result, the varargs array passed to getRunningApps is left reordered.
            if (ignoredPackages != null && ignoredPackages.length != 0) {
                Arrays.sort(ignoredPackages);
                ignored = Arrays.binarySearch(ignoredPackages, name) >= 0;
            } else {
                ignored = false;
            }
            appBoosterInfo.ignored = ignored;
            appBoosterInfo.icon = applicationInfo.loadIcon(packageManager);
            int uid = applicationInfo.uid;
            long traffic = !SystemUtils.isSdkAtLeast(Build.VERSION_CODES.M) ? TrafficStats.getUidTxBytes(uid) + TrafficStats.getUidRxBytes(uid) : 0L;
            int trafficSign = traffic < 0L ? -1 : traffic == 0L ? 0 : 1;
            try {
                String[] requestedPermissions = packageManager.getPackageInfo(appBoosterInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                appBoosterInfo.networkPermission = false;
                if (requestedPermissions != null) {
                    // PERMISSIONS is sorted in place before searching, since binarySearch needs
                    // sorted input. The loop returns at the first requested permission that
                    // matches, and a package with no matching permission is returned with the flag
                    // false.
                    Arrays.sort(AppBoosterInfo.PERMISSIONS);
                    int length = requestedPermissions.length;
                    for (int i = 0; i < length; i++) {
                        if (Arrays.binarySearch(AppBoosterInfo.PERMISSIONS, requestedPermissions[i]) >= 0) {
                            appBoosterInfo.networkPermission = true;
                            return appBoosterInfo;
                        }
                    }
                    return appBoosterInfo;
                }
                appBoosterInfo.networkPermission = false;
            } catch (PackageManager.NameNotFoundException ignoredException) {
            }
        }
        return appBoosterInfo;
    }
}
