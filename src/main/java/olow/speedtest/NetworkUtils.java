package olow.speedtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The active network as the speed test sees it. Network types: 0 none, 1 Wi-Fi, 2 mobile, 3 the
 * other mobile types (MMS, SUPL, DUN, HIPRI), 4 any other (Ethernet, Bluetooth, VPN).
 */
public class NetworkUtils
{
	private static NetworkInfo activeNetwork(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static int getNetworkType(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected())
		{
			return 0;
		}
		switch (info.getType())
		{
			case ConnectivityManager.TYPE_WIFI:
				return 1;
			case ConnectivityManager.TYPE_MOBILE:
				return 2;
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				return 3;
			default:
				return 4;
		}
	}

	/**
	 * The mobile network type (TelephonyManager.NETWORK_TYPE_*; 0 on Wi-Fi), -1 without a network.
	 */
	public static int getNetworkSubType(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info == null ? -1 : info.getSubtype();
	}

	/**
	 * Tells one network from another: the Wi-Fi's SSID or the mobile operator's code, after the
	 * network type; "" without a network.
	 */
	public static String getNetworkId(Context context)
	{
		int type = getNetworkType(context);
		String id = "";
		if (type == 1)
		{
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null && wifi.getConnectionInfo() != null)
			{
				id = wifi.getConnectionInfo().getSSID();
			}
		}
		else if (type == 2 || type == 3)
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
			{
				id = tm.getNetworkOperator();
			}
		}
		return type == 0 ? "" : type + ":" + (id == null ? "" : id);
	}

	/**
	 * The mobile network's generation name (LTE, HSPA…) or the type's name (WIFI), and "UNKNOWN"
	 * when there is none.
	 */
	public static String getNetworkName(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected())
		{
			return "UNKNOWN";
		}
		int type = getNetworkType(context);
		String name = (type == 2 || type == 3) ? info.getSubtypeName() : info.getTypeName();
		return TextUtils.isEmpty(name) ? "UNKNOWN" : name;
	}

	/**
	 * How many networks the device is connected to at once.
	 */
	public static int getConnectionCount(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return 0;
		}
		int count = 0;
		for (android.net.Network network : cm.getAllNetworks())
		{
			NetworkInfo info = cm.getNetworkInfo(network);
			if (info != null && info.isConnected())
			{
				count++;
			}
		}
		return count;
	}

	public static String getOperatorName(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	/**
	 * The mobile signal in dBm as a phone listener last passed it to DeviceInfo.updateSignalStrength;
	 * 99 before any reading.
	 */
	public static int getSignalDbm(Context context)
	{
		return DeviceInfo.lastSignalDbm;
	}
}
