/*
 * Reads the current connection from the system ConnectivityManager through the application
 * context. getNetworkType folds it into a small code that ConnectivityNotifier dispatches on: 0
 * for none, 1 for Wi-Fi, and 2 to 5 for mobile links by radio subtype. isNetworkConnected gives a
 * plain yes or no, and ReachabilityProbe is a Callable reporting whether a fixed host name
 * resolves.
 */
package com.zennora.scan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import ss.OLOApplication;

import java.net.InetAddress;
import java.util.concurrent.Callable;

public final class NetworkUtils {

    public static int getNetworkType() {

        // Stays 0 for every early return and for connected types other than Wi-Fi and mobile.
        int netType = 0;

        ConnectivityManager connectivityManager = (ConnectivityManager) OLOApplication.Companion.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return netType;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            return netType;
        }

        NetworkInfo.State state = networkInfo.getState();

        if (state == null) {
            return netType;
        }
        // Even after isConnected() has passed, any state other than CONNECTED or CONNECTING still
        // returns 0.
        if (state != NetworkInfo.State.CONNECTED && state != NetworkInfo.State.CONNECTING) {
            return netType;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

            int nSubType = networkInfo.getSubtype();

            networkInfo.getSubtypeName();

            // For example, NETWORK_TYPE_HSPAP gives 3 and NETWORK_TYPE_EDGE gives 2; subtypes not
            // listed fall through to the name check in default.
            switch (nSubType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netType = 4;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netType = 2;
                    break;
                default:
                    String subName = networkInfo.getSubtypeName();
                    // Unlisted subtypes are classed by subtype name, ignoring case. The TD-SCDMA,
                    // WCDMA and CDMA2000 spellings give 3, and any other name gives 5.
                    if (subName.equalsIgnoreCase("TDSCDMA") || subName.equalsIgnoreCase("TD-SCDMA")
                            || subName.equalsIgnoreCase("TD_SCDMA") || subName.equalsIgnoreCase("WCDMA")
                            || subName.equalsIgnoreCase("W-CDMA") || subName.equalsIgnoreCase("W_CDMA")
                            || subName.equalsIgnoreCase("CDMA2000")) {
                        netType = 3;
                    } else {
                        netType = 5;
                    }
                    break;
            }
        }
        return netType;
    }

    public static boolean isNetworkConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager) OLOApplication.Companion.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Counts the host as reachable when a DNS lookup returns a non-empty address. It opens no
     * connection, the lookup blocks until DNS answers or fails, and any exception such as an
     * unknown host gives false.
     */
    static boolean isHostReachable(String host) {

        try {
            InetAddress inetAddress = InetAddress.getByName(host);

            String IPAddr = inetAddress.getHostAddress();

            return !TextUtils.isEmpty(IPAddr);
        } catch (Exception e) {
            return false;
        }
    }

    public static class ReachabilityProbe implements Callable<Boolean> {

        @Override
        public final Boolean call() {

            return isHostReachable("www.google.com");
        }
    }
}
