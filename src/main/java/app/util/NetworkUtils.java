/*
 * Static helpers for the device id, the app's version code, connectivity, the time zone and IP
 * addresses. getIpAddress walks the device's interfaces, while getPublicIp only returns what
 * SessionStore holds from the geo-IP lookup.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.model2.SessionStore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;

public class NetworkUtils {

    public static String getDeviceId() {
        return DeviceInfo.getDeviceId();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Version code 0 stands for the app's own package not being found.
            return 0;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        // Same test as isNetworkAvailable; no reachability check is made.
        return isNetworkAvailable(context);
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The first address of this device's interfaces that isn't a loopback one, IPv4 or IPv6; empty
     * when there is none.
     */
    public static String getIpAddress(boolean ipv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The first address of the wanted family wins, in the order the interfaces and
                    // their addresses are listed.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == ipv4) {
                        String text = address.getHostAddress();
                        // A scoped IPv6 address such as fe80::1%wlan0 loses its zone and comes
                        // back as fe80::1.
                        int zone = text.indexOf('%');
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces ends in the empty string below.
            e.printStackTrace();
        }
        return "";
    }

    // The public address the geo-IP lookup saw.
    public static String getPublicIp() {
        return SessionStore.getPublicIp();
    }

    public static String getLocalIp() {
        return getIpAddress(true);
    }
}
