/*
 * Provides small platform queries through the application context: screen width, an SDK level
 * check, and component enabled state.
 */
package com.zennora.scan.util;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;

import ss.OLOApplication;

public final class SystemUtils {

    public static int getScreenWidth() {

        return OLOApplication.Companion.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isSdkAtLeast(int sdkLevel) {

        return Build.VERSION.SDK_INT >= sdkLevel;
    }

    /**
     * Returns true only when it changed the state. It returns false if the component was already
     * disabled, and ToggleReminderTask stops on that false.
     */
    public static boolean disableComponent(ComponentName componentName) {

        if (!isComponentEnabled(componentName)) {
            return false;
        }
        OLOApplication.Companion.getContext().getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        return true;
    }

    public static boolean isComponentEnabled(ComponentName componentName) {

        int settings = OLOApplication.Companion.getContext().getPackageManager().getComponentEnabledSetting(componentName);

        // Only COMPONENT_ENABLED_STATE_DISABLED counts as disabled, so the default state and other
        // states such as DISABLED_USER count as enabled.
        return settings != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
