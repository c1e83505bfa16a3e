/*
 * Derives a short, stable device identifier and reads the Wi-Fi MAC address. getDeviceId returns a
 * value cached in AppSettings when present. Otherwise it asks MediaDrm for a device-unique
 * property or falls back to the ANDROID_ID setting. It then strips several punctuation characters,
 * keeps at most 15 characters and caches the result.
 */
package app.util;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.settings2.AppSettings;
import ss.OLOApplication;

public class DeviceInfo {
	
	public static String getDeviceId() {
		String deviceId = AppSettings.getPrefs().getString("__device_id__");
		if (!TextUtils.isEmpty(deviceId)) {
			return deviceId;
		}
		// Scheme UUID handed to MediaDrm; only UnsupportedSchemeException switches to ANDROID_ID,
		// and other MediaDrm exceptions propagate to the caller.
		final UUID WIDE_VINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
		try {
			MediaDrm mediaDrm = new MediaDrm(WIDE_VINE_UUID);
			byte[] wvId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
			mediaDrm.release();
			deviceId = Base64.encodeToString(wvId, Base64.DEFAULT);
		} catch (UnsupportedSchemeException e) {
			deviceId = Settings.Secure.getString(OLOApplication.Companion.getContext().getContentResolver(), 
					Settings.Secure.ANDROID_ID);
		}
		if (!TextUtils.isEmpty(deviceId)) {
			// Example: "Ab/c=.d" becomes "Abcd"; a 24-character result is cut to 15 characters
			// before being stored under the cache key.
			deviceId = deviceId.replace(".", "")
					.replace("$", "")
					.replace("#", "")
					.replace("[", "")
					.replace("]", "")
					.replace("/", "")
					.replace("=", "");
			if (deviceId.length() > 15) {
				deviceId = deviceId.substring(0, 15);
			}
			AppSettings.getPrefs().putString("__device_id__", deviceId);
			return deviceId;
		}
		
		// This fixed fallback is returned, and not cached, when both sources give an empty value.
		return "ABCDEF123456";
	}
	
	public static String getMacAddress() {
		
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : all) {
				// Only the first interface named wlan0, compared without regard to case, is used.
				if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] macBytes = networkInterface.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}
				
				StringBuilder builder = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits plus a colon, so bytes 0x0A and
					// 0xFF give "0A:FF:" before the trailing colon is removed.
					builder.append(String.format("%02X:", b));
				}
				
				if (builder.length() > 0) {
					builder.deleteCharAt(builder.length() - 1);
				}
				
				return builder.toString();
			}
		} catch (Exception e) {
			
		}
		
		// Returned when no wlan0 interface exists or enumeration throws; a wlan0 without a
		// hardware address gives an empty string instead.
		return "02:00:00:00:00:00";
	}
}
