/*
 * Permission guide for usage-stats access. It passes the host, request code 101 and the
 * "android:get_usage_stats" app-op to the base guide, and uses UsageStatsPermissionPage as its
 * page. isPermissionNeeded negates RecentPackageSource.isUsageAccessDenied.
 */
package com.zennora.scan.permission.usagestats;

import android.app.Activity;

import com.zennora.scan.util.RecentPackageSource;

import app.core.base.permission.guide.BasePermissionGuide;

import kotlin.jvm.internal.Intrinsics;

public final class UsageStatsPermissionGuide extends BasePermissionGuide {
    /**
     * Shared with UsageStatsPermissionPage and UsageStatsHintLauncher. The page sets it on
     * confirm, and the launcher consumes it to show the hint once.
     */
    public static boolean settingsReturnPending;
    public static final UsageStatsPermissionGuide.Companion companion = new UsageStatsPermissionGuide.Companion();
    private static final String[] PERMISSIONS = new String[] { "android:get_usage_stats"};

    public UsageStatsPermissionGuide(Activity host) {
        super(host, 101, PERMISSIONS);
        Intrinsics.checkParameterIsNotNull(host, "host");
        // The page receives this guide, so the page and the guide are created together.
        setPage(new UsageStatsPermissionPage(this));
    }

    public static final boolean isPermissionNeeded() {
        return RecentPackageSource.isUsageAccessDenied() ^ true;
    }

    public static final class Companion {
        private Companion() {
        }

    }
}
