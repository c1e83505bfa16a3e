/*
 * Singleton callback, taking an Activity, that UsageStatsPermissionPage hands to
 * RecentPackageSource.registerActivityStopListener. When it runs while settingsReturnPending is
 * set, it clears the flag and starts UsageStatsPermissionHintActivity from that activity.
 */
package com.zennora.scan.permission.usagestats;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

final class UsageStatsHintLauncher implements Function1<Activity, Unit> {
    public static final UsageStatsHintLauncher INSTANCE;

    @Override
    public final Unit invoke(Activity it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        Intrinsics.checkParameterIsNotNull(it, "activity");
        // The flag is cleared before the launch, so later calls start no second hint until the
        // page sets it again.
        if (UsageStatsPermissionGuide.settingsReturnPending) {
            UsageStatsPermissionGuide.settingsReturnPending = false;
            it.startActivity(new Intent(it, UsageStatsPermissionHintActivity.class));
        }

        return null;
    }

    static {
        INSTANCE = new UsageStatsHintLauncher();
    }
}
