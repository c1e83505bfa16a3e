/*
 * Answers yes-or-no questions about packages through the application's package manager: whether an
 * app is a system app, whether a package is installed, and whether it declares an input method
 * service. Lookup failures in the last two checks give false.
 */
package com.zennora.scan.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import ss.OLOApplication;

public final class PackageChecks {
    public static boolean isPermitted(Context context) {
        return true;
    }

    // FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // Updated system apps also count as system apps.
        return (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public static boolean isInstalled(String packageName) {
        try {
            // getApplicationInfo throws NameNotFoundException for a package that is not installed,
            // and that case gives false.
            if (OLOApplication.Companion.getContext().getPackageManager().getApplicationInfo(packageName, 0) != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    public static boolean hasInputMethodService(String str) {
        try {
            // Any failure, including an unknown package, yields false.
            ServiceInfo[] serviceInfoArr = OLOApplication.Companion.getContext().getPackageManager().getPackageInfo(str, PackageManager.GET_SERVICES).services;
            if (serviceInfoArr == null) {
                return false;
            }
            for (ServiceInfo serviceInfo : serviceInfoArr) {
                // A service counts as an input method when it requires BIND_INPUT_METHOD, the
                // permission the system holds in order to bind keyboards. The first such service
                // gives true.
                if (serviceInfo.permission != null && serviceInfo.permission.equals(Manifest.permission.BIND_INPUT_METHOD)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
