/*
 * Reads the current Wi-Fi state through the system WifiManager: the connected network's name,
 * whether Wi-Fi is on, and the IP address as an int. getCurrentSsid strips quotes from the name.
 * When the live name contains unknown, it falls back to the last network-state broadcast.
 */
package com.zennora.scan.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import ss.OLOApplication;

public final class WifiUtils {
    public static String getCurrentSsid() {
        Context context = OLOApplication.Companion.getContext();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, or with no manager, the result is the string "unknown".
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                String ssid = null;
                // A name that contains unknown is treated as unavailable, and the sticky broadcast
                // is tried instead.
                if (connectionInfo.getSSID().contains("unknown")) {
                    // Fall back to the last sticky network state broadcast
                    Intent stickyIntent = OLOApplication.Companion.getContext().registerReceiver(null, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                    // Registering a null receiver returns the last sticky intent without actually
                    // registering anything.
                    if (stickyIntent != null) {
                        Bundle extras = stickyIntent.getExtras();
                        if (extras != null) {
                            NetworkInfo networkInfo = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
                            // A missing BSSID or missing network info returns ssid, which is still
                            // null here, so callers can get null from this path.
                            if (TextUtils.isEmpty(extras.getString(WifiManager.EXTRA_BSSID)) || networkInfo == null) {
                                return ssid;
                            }
                            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                                WifiInfo wifiInfo = extras.getParcelable(WifiManager.EXTRA_WIFI_INFO);
                                if (wifiInfo != null && !wifiInfo.getSSID().contains("unknown")) {
                                    return TextHelper.removeSubstring(wifiInfo.getSSID(), "\"");
                                }
                            }
                        }
                        // When the broadcast shows no connected network with a readable name, the
                        // result is an empty string, unlike the "unknown" returned when Wi-Fi is
                        // off.
                        return "";
                    }
                } else {
                    // Quotes around the name are removed, so a quoted Home becomes Home. An empty
                    // result falls through to "unknown".
                    ssid = TextHelper.removeSubstring(connectionInfo.getSSID(), "\"");
                }
                if (!TextUtils.isEmpty(ssid)) {
                    return ssid;
                }
            }
        }
        return "unknown";
    }

    public static boolean isWifiEnabled() {
        Context context = OLOApplication.Companion.getContext();
        boolean enabled = false;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            enabled = wifiManager.isWifiEnabled();
        }
        return enabled;
    }

    public static int getIpAddress() {
        Context context = OLOApplication.Companion.getContext();
        WifiInfo wifiInfo = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
        if (wifiInfo != null) {
            return wifiInfo.getIpAddress();
        }
        // 0 is returned when there is no manager or no connection info.
        return 0;
    }
}
