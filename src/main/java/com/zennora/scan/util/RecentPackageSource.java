package com.zennora.scan.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ss.OLOApplication;

/**
 * The apps used lately, from the usage stats that the usage-access permission opens, and the
 * checks and requests of that permission and of drawing over other apps.
 */
public final class RecentPackageSource {
    /**
     * Apps with usage events in the last hour count as recent.
     */
    private static final long RECENT_MILLIS = 60 * 60 * 1000L;

    public static boolean isUsageAccessDenied() {
        Context context = OLOApplication.Companion.getContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                != AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isOverlayPermissionDenied() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(OLOApplication.Companion.getContext());
    }

    /**
     * Opens the system's usage-access page for result with 101, the request code of
     * UsageStatsPermissionGuide, which the home screen answers.
     */
    public static void requestUsageAccess(Activity host) {
        host.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 101);
    }

    /**
     * Calls the listener once, when the host next stops.
     */
    public static void registerActivityStopListener(final Activity host, final Function1<Activity, Unit> listener) {
        final Application application = host.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == host) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    listener.invoke(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Packages with usage events in the last hour, most recent first; null without usage access.
     */
    public static List<String> getRecentPackageNames() {
        if (isUsageAccessDenied()) {
            return null;
        }
        UsageStatsManager manager = (UsageStatsManager) OLOApplication.Companion.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = manager.queryEvents(now - RECENT_MILLIS, now);
        List<String> names = new ArrayList<>();
        if (events == null) {
            return names;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            names.add(event.getPackageName());
        }
        Collections.reverse(names);
        return new ArrayList<>(new LinkedHashSet<>(names));
    }
}
