/*
 * Gathers device, SIM, network, cell, battery, CPU, display and app facts for the speed test,
 * mostly from Android system services and kernel files under /proc and /sys. Most put* methods
 * write one fact into a caller-supplied JSONObject under a fixed key (numeric strings such as "1"
 * or names such as "battery_level"), and the string ones also return the value; a null JSONObject
 * skips the write. JSON errors are printed and swallowed, and a missing permission or empty value
 * usually becomes "" instead of an exception. Two pieces of state outlive a call: the install id
 * kept through PrefsStore, which getDeviceUniqueId falls back to, and the static lastSignalDbm,
 * which holds a reading only after updateSignalStrength has been given one.
 */
package olow.speedtest;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo
{
	public static String getCellInfoStub(Context context, int use_legacy_cell, int min_signal)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return "";
		}
		
		return "";
		
	}
	
	/**
	 * Reads the device id from TelephonyManager when READ_PHONE_STATE is granted and writes it
	 * under key "1". Without the permission, or when the id is null or empty, it writes and
	 * returns "" instead, so key "1" is set on every path where json is non-null and put succeeds.
	 */
	public static String putDeviceId(Context context, JSONObject json)
	{
		
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			if(TextUtils.isEmpty(tm.getDeviceId()))
			{
				if(json != null)
				{
					try 
					{
						json.put("1", "");
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					}
				}
				return "";
			}
			else
			{
				// The id is read again here rather than reused from the emptiness check, so the
				// stored and returned value is the one fetched on this line.
				String dev_id = tm.getDeviceId();
				if(json != null)
				{
					try 
					{
						json.put("1", dev_id);
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					}
				}
				return dev_id;
			}
		}
		else
		{
			if(json != null)
			{
				try 
				{
					
					json.put("1", "");
				} 
				catch(JSONException e) {
					e.printStackTrace();
				}
			}
			return "";
		}
	}
	
	/**
	 * Walks every network interface and every address on it, keeping the last non-loopback address
	 * that IpAddressValidator accepts as IPv4. IPv6 addresses are passed over, so a device that
	 * has only IPv6 addresses yields "". The result goes under key "24" even when empty.
	 */
	public static String putIpAddress(JSONObject json)
	{
		String str_ip = "";
		try 
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
					en.hasMoreElements();) 
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
						enumIpAddr.hasMoreElements();) 
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if(!inetAddress.isLoopbackAddress()) 
					{
						if(IpAddressValidator.getInstance().isValidIpv4(inetAddress.getHostAddress())) 
						{
							// There is no break, so when several interfaces carry IPv4 addresses
							// the one visited last in enumeration order wins.
							str_ip = inetAddress.getHostAddress();
						}
					}
				}
			}
		} 
		catch(Exception e) 
		{
			
			
		}
		
		// Any exception during enumeration lands in the empty catch above, leaving str_ip as "" or
		// as the last address found before the failure, and that value is still written and
		// returned.
		if(json != null)
		{
			try 
			{
				json.put("24", str_ip);
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return str_ip;
	}
	
	
	/**
	 * Scans every cell the modem reports and, for each cell whose identity equals use_legacy_cell
	 * or that is registered, writes its signal and identity fields. Shared keys "18", "19", "20"
	 * and "47" are used by every cell type, plus type-specific ranges: CDMA 201-212, WCDMA
	 * 213-218, GSM 219-226, LTE 227-238. Nothing is written before API 17, without
	 * ACCESS_FINE_LOCATION, or when the cell list is null or empty.
	 */
	public static void putCellInfo(Context context, JSONObject json, int use_legacy_cell, int min_signal)
	{
		
		// getAllCellInfo and the CDMA, GSM and LTE CellInfo classes need API 17; CellInfoWcdma
		// needs API 18, hence the extra version check on that branch.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				List<CellInfo>  n = tm.getAllCellInfo();
				if(n != null && !n.isEmpty())
				{
					
					// The loop does not stop at the first match, so when two cells qualify, the
					// later one overwrites the shared keys while type-specific keys from both
					// cells can remain in the same object.
					for(CellInfo info : n)
					{
						if(info instanceof CellInfoCdma)
						{
							CellInfoCdma ci = (CellInfoCdma)info;
							
							
							// A cell qualifies by its base station id equalling use_legacy_cell or
							// by being registered; passing an id that matches no cell therefore
							// restricts the output to registered cells.
							if(json != null && (use_legacy_cell == ci.getCellIdentity().getBasestationId() || ci.isRegistered()))
							{
								
								try 
								{
									json.put("18", ci.getCellSignalStrength().getDbm());
									json.put("19", ci.getCellSignalStrength().getAsuLevel());
									json.put("20", "cdma");
									// CDMA and LTE have no PSC here, so key "47" gets the string
									// "0", while the WCDMA and GSM branches store the integer PSC.
									json.put("47", "0");
									json.put("201", ci.getCellIdentity().getBasestationId());
									// Latitude and longitude are joined by one space into a single
									// string, in whatever units CellIdentityCdma reports them.
									json.put("202", ci.getCellIdentity().getLatitude() + " " + ci.getCellIdentity().getLongitude());
									json.put("203", ci.getCellIdentity().getNetworkId());
									json.put("204", ci.getCellIdentity().getSystemId());
									json.put("205", ci.getCellSignalStrength().getCdmaDbm());
									json.put("206", ci.getCellSignalStrength().getCdmaEcio());
									json.put("207", ci.getCellSignalStrength().getCdmaLevel());
									json.put("208", ci.getCellSignalStrength().getEvdoDbm());
									json.put("209", ci.getCellSignalStrength().getEvdoEcio());
									json.put("210", ci.getCellSignalStrength().getEvdoLevel());
									json.put("211", ci.getCellSignalStrength().getEvdoSnr());
									json.put("212", ci.getCellSignalStrength().getLevel());
								} 
								catch(JSONException e) 
								{
									e.printStackTrace();
								}
							}
						}
						else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma)
						{
							CellInfoWcdma ci = (CellInfoWcdma)info;
							if(json != null && (use_legacy_cell == ci.getCellIdentity().getCid() || ci.isRegistered()))
							{
								
								try 
								{
									json.put("18", ci.getCellSignalStrength().getDbm());
									json.put("19", ci.getCellSignalStrength().getAsuLevel());
									json.put("20", "wcdma");
									json.put("47", ci.getCellIdentity().getPsc());
									json.put("213", ci.getCellIdentity().getCid());
									json.put("214", ci.getCellIdentity().getLac());
									json.put("215", ci.getCellIdentity().getMcc());
									json.put("216", ci.getCellIdentity().getMnc());
									
									// getUarfcn exists from API 24 only, so on older releases key
									// "217" is simply absent rather than set to a placeholder.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
									{
										json.put("217", ci.getCellIdentity().getUarfcn());
									}
									
									json.put("218", ci.getCellSignalStrength().getLevel());
								} 
								catch(JSONException e) 
								{
									e.printStackTrace();
								}
							}
						}
						else if(info instanceof CellInfoGsm)
						{
							CellInfoGsm ci = (CellInfoGsm)info;
							if(json != null && (use_legacy_cell == ci.getCellIdentity().getCid() || ci.isRegistered()))
							{
								
								try 
								{
									json.put("18", ci.getCellSignalStrength().getDbm());
									json.put("19", ci.getCellSignalStrength().getAsuLevel());
									json.put("20", "gsm");
									json.put("47", ci.getCellIdentity().getPsc());
									json.put("219", ci.getCellIdentity().getCid());
									json.put("220", ci.getCellIdentity().getLac());
									json.put("221", ci.getCellIdentity().getMcc());
									json.put("222", ci.getCellIdentity().getMnc());
									
									// ARFCN and BSIC need API 24 and timing advance needs API 26;
									// below those levels keys "223", "224" and "226" are left out.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
									{
										json.put("223", ci.getCellIdentity().getArfcn());
										json.put("224", ci.getCellIdentity().getBsic());
									}
									json.put("225", ci.getCellSignalStrength().getLevel());
									
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
									{
										json.put("226", ci.getCellSignalStrength().getTimingAdvance());
									}
								} 
								catch(JSONException e) 
								{
									e.printStackTrace();
								}
							}
						}
						else if(info instanceof CellInfoLte)
						{
							CellInfoLte ci = (CellInfoLte)info;
							if(json != null && (use_legacy_cell == ci.getCellIdentity().getCi() || ci.isRegistered()))
							{
								
								try 
								{
									json.put("18", ci.getCellSignalStrength().getDbm());
									json.put("19", ci.getCellSignalStrength().getAsuLevel());
									json.put("20", "lte");
									json.put("47", "0");
									json.put("227", ci.getCellIdentity().getCi());
									json.put("228", ci.getCellIdentity().getMcc());
									json.put("229", ci.getCellIdentity().getMnc());
									json.put("230", ci.getCellIdentity().getPci());
									json.put("231", ci.getCellIdentity().getTac());
									
									// EARFCN needs API 24, so key "232" is missing on older
									// releases.
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
									{
										json.put("232", ci.getCellIdentity().getEarfcn());
									}
									json.put("233", ci.getCellSignalStrength().getLevel());
									// Key "234" is written on every release that reaches this
									// branch, unlike the four API 26 quality fields below.
									json.put("234", ci.getCellSignalStrength().getTimingAdvance());
									
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
									{
										json.put("235", ci.getCellSignalStrength().getCqi());
										json.put("236", ci.getCellSignalStrength().getRsrp());
										json.put("237", ci.getCellSignalStrength().getRsrq());
										json.put("238", ci.getCellSignalStrength().getRssnr());
									}
								} 
								catch(JSONException e) 
								{
									e.printStackTrace();
								}
							}
						}

					}

				}
			}
		}
	}
	
	/**
	 * Returns versionName from this app's own PackageInfo, or "-" when the package manager cannot
	 * find the package.
	 */
	public static String getAppVersionName(Context context)
	{
	
		try 
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} 
		catch(PackageManager.NameNotFoundException e) 
		{
			
		}
		return "-";
	}
	
	/**
	 * Same pattern as putDeviceId, for the subscriber id under key "2": it needs READ_PHONE_STATE,
	 * and a missing permission or empty value writes and returns "".
	 */
	public static String putSubscriberId(Context context, JSONObject json)
	{
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(TextUtils.isEmpty(tm.getSubscriberId()))
			{
				if(json != null)
				{
					try 
					{
						json.put("2", "");
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					}
				}
				return "";
			}
			else
			{
				String subscriber_id = tm.getSubscriberId();
				if(json != null)
				{
					try 
					{
						json.put("2", subscriber_id);
					} 
					catch(JSONException e) 
					{
						e.printStackTrace();
					}
				}
				return subscriber_id;
			}
		}
		else
		{
			if(json != null)
			{
				try 
				{
					json.put("2", "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return "";
		}
	}
	
	/**
	 * Prefers the ISO country of the registered network. When that is empty it falls back to the
	 * default locale's language code (for example "en"), and to "unknown" when that is empty too,
	 * so callers can receive either a country code or a language code.
	 */
	public static String getCountryCode(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(TextUtils.isEmpty(tm.getNetworkCountryIso()))
		{
			
			
			if(!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
			{
				return Locale.getDefault().getLanguage();
			}
			else
			{
				
				return "unknown";
			}
			
		}
		return tm.getNetworkCountryIso();
	}
	
	/**
	 * Writes the SIM operator name under key "3", or "" when TelephonyManager reports none; no
	 * permission check is made here.
	 */
	public static String putSimOperatorName(Context context, JSONObject json)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(TextUtils.isEmpty(tm.getSimOperatorName()))
		{
			if(json != null)
			{
				try 
				{
					json.put("3", "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return "";
		}
		else
		{
			String carrier_name = tm.getSimOperatorName();
			if(json != null)
			{
				try 
				{
					json.put("3", carrier_name);
				} 
				catch(JSONException e) {
					e.printStackTrace();
				}
			}
			return carrier_name;
		}
	}
	
	/**
	 * Writes the SIM operator's numeric MCC+MNC string under key "4", or "" when absent.
	 */
	public static String putSimOperator(Context context, JSONObject json)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(TextUtils.isEmpty(tm.getSimOperator()))
		{
			if(json != null)
			{
				try 
				{
					json.put("4", "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			return "";
		}
		else
		{
			String sim_opr = tm.getSimOperator();
			if(json != null)
			{
				try 
				{
					json.put("4", sim_opr);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return sim_opr;
		}
	}
	
	/**
	 * isInteractive replaced isScreenOn from API 20, so the newer call is used where it exists and
	 * the older one below it.
	 */
	public static boolean isScreenOn(Context context)
	{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			
			return pm.isInteractive();
		}
		else
		{
			return pm.isScreenOn();
		}
	}
	
	/**
	 * Returns this app's package name as read back through PackageInfo, or "" when the lookup
	 * fails.
	 */
	public static String getAppPackageName(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return "";
	}
	
	/**
	 * Writes the SIM's ISO country code under key "5", or "" when absent.
	 */
	public static String putSimCountryIso(Context context, JSONObject json)
	{
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		
		if(TextUtils.isEmpty(tm.getSimCountryIso()))
		{
			if(json != null)
			{
				try 
				{
					json.put("5", "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return "";
		}
		else
		{
			String sim_code = tm.getSimCountryIso();
			if(json != null)
			{
				try 
				{
					json.put("5", sim_code);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return sim_code;
		}
	}
	
	/**
	 * Returns the install id kept through PrefsStore, creating one on first use. Once stored,
	 * every later call returns the same value for as long as PrefsStore keeps it.
	 */
	public static String getOrCreateUuid(Context context)
	{
		String installID = PrefsStore.getUniqInstallId(context);
		
		if(!TextUtils.isEmpty(installID))
		{
			
			return installID;
		}
		
		// A random UUID with its four dashes removed leaves 32 hexadecimal characters.
		String ranNum = UUID.randomUUID().toString().replaceAll("-", "");
	
		PrefsStore.setUniqInstallId(context, ranNum);
		
		return ranNum;
	}
	
	public static void checkLocationStub(Context context, JSONObject json, int use_legacy_cell, int min_signal)
	{
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		
	}
	
	/**
	 * Writes the registered network's operator name under key "6", or "" when absent.
	 */
	public static String putNetworkOperatorName(Context context, JSONObject json)
	{
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(TextUtils.isEmpty(tm.getNetworkOperatorName()))
		{
			if(json != null)
			{
				try 
				{
					json.put("6", "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return "";
		}
		else
		{
			String net_name = tm.getNetworkOperatorName();
			
			if(json != null)
			{
				
				try 
				{
					json.put("6", net_name);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return net_name;
		}
	}
	
	/**
	 * Returns an id that stays the same across calls: with READ_PHONE_STATE and a non-empty device
	 * id it is HashUtils.md5 of that id, otherwise the install id from getOrCreateUuid. The two
	 * sources differ, so granting or revoking the permission changes the value returned.
	 */
	public static String getDeviceUniqueId(Context context)
	{
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			
			
			return getOrCreateUuid(context);

		}
		
		TelephonyManager telephonyManager = 
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = telephonyManager.getDeviceId();
	
		if(TextUtils.isEmpty(IMEI))
		{
			
			return getOrCreateUuid(context);

		}
		else
		{
			return HashUtils.md5(IMEI);
		}
	}
	
	/**
	 * Writes the registered network's numeric operator code under key "7", or "" when absent.
	 */
	public static String putNetworkOperator(Context context, JSONObject json)
	{
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(TextUtils.isEmpty(tm.getNetworkOperator()))
		{
			if(json != null)
			{
				try 
				{
					json.put("7", "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return "";
		}
		else
		{
			String net_oper = tm.getNetworkOperator();
			if(json != null)
			{
				try 
				{
					json.put("7", net_oper);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return net_oper;
		}
	}
	
	/**
	 * getPhoneCount exists from API 23, so older releases get -1 as the signal that the count is
	 * unknown.
	 */
	public static int getPhoneCount(Context context)
	{
	
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getPhoneCount();
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Writes the registered network's ISO country under key "8", or "" when absent; unlike
	 * getCountryCode there is no locale fallback.
	 */
	public static String putNetworkCountryIso(Context context, JSONObject json)
	{
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(TextUtils.isEmpty(tm.getNetworkCountryIso()))
		{
			if(json != null)
			{
				try 
				{
					json.put("8", "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return "";
		}
		else
		{
			String net_country = tm.getNetworkCountryIso();
			if(json != null)
			{
				try 
				{
					json.put("8", net_country);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return net_country;
		}
	}
	
	/**
	 * The SIM's state, TelephonyManager.SIM_STATE_* (0 unknown, 1 absent, 5 ready…).
	 */
	public static int getSimStateCode(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState();
	}
	
	public static boolean isNetworkRoaming(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.isNetworkRoaming();
	}
	
	/**
	 * Reads device-wide byte counters and writes totals, a non-mobile share and the mobile
	 * counters under keys "9" to "14". The non-mobile share is the total minus the mobile counter:
	 * with totalRx 5000 and mobileRx 2000, wifiRx is 3000. The method writes nothing only when all
	 * four counters are UNSUPPORTED; otherwise any unsupported counter is written as -1.
	 */
	public static void putTrafficStats(JSONObject json)
	{
		long mobileTx = TrafficStats.getMobileTxBytes(); 
		long mobileRx = TrafficStats.getMobileRxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		long totalRx = TrafficStats.getTotalRxBytes();
		long wifiTx = 0;
		long wifiRx = 0;
		
		if(mobileTx != TrafficStats.UNSUPPORTED || mobileRx != TrafficStats.UNSUPPORTED || totalTx != TrafficStats.UNSUPPORTED ||
				totalRx != TrafficStats.UNSUPPORTED)
		{
			// An unsupported mobile counter (-1) counts as no mobile bytes.
			wifiTx = totalTx - Math.max(mobileTx, 0);
			wifiRx = totalRx - Math.max(mobileRx, 0);
		}
		else
		{
			
			return;
		}
		
		if(json != null)
		{
			try 
			{
				json.put("9", totalRx);
				json.put("10", totalTx);
				json.put("11", wifiRx);
				json.put("12", wifiTx);
				json.put("13", mobileRx);
				json.put("14", mobileTx);
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores whatever NetworkUtils.getNetworkSubType returns for this context under key "25".
	 */
	public static void putNetworkSubType(Context context, JSONObject json)
	{
		if(json != null)
		{
			try 
			{
				json.put("25", NetworkUtils.getNetworkSubType(context));
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the serving cell from the legacy getCellLocation call. For GSM phones the LAC, CID
	 * and PSC go under keys "15", "16" and "45"; for CDMA phones the base station latitude and
	 * longitude, joined by a space, go under "15", the base station id under "16" and 0 under
	 * "45". Other phone types, a missing permission or a null location write nothing.
	 */
	public static void putCellLocation(Context context, JSONObject json, int use_legacy_cell, 
			int min_signal)
	{
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
			{
				
				
				GsmCellLocation loc = (GsmCellLocation)tm.getCellLocation();
				if(loc == null)
				{
					return;
				}
				
				
				
				
				
				loc.getCid();
				int psc = loc.getPsc();
				
				// The null check on json comes after reading the location, so a null json still
				// returns without writing.
				if(json == null)
				{
					return;
				}
				
				try 
				{
					json.put("15", loc.getLac());
					json.put("16", loc.getCid());
					json.put("45", psc);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
			{
				CdmaCellLocation loc = (CdmaCellLocation)tm.getCellLocation();
				if(loc == null)
				{
					return;
				}
				loc.getBaseStationId();
				
				if(json == null)
				{
					return;
				}
				
				try 
				{
					json.put("15", loc.getBaseStationLatitude() + " " +
							loc.getBaseStationLongitude());
					json.put("16", loc.getBaseStationId());
					json.put("45", 0);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Appends one line of the form "timestamp | data" to the named file in the root of external
	 * storage, but only while BackgroundScheduler.logEnabled is set. The timestamp is
	 * day.month.two-digit-year with 24-hour time in the default locale. The file is opened in
	 * append mode and closed on every call, so lines accumulate across calls; I/O errors are
	 * printed and that line is dropped.
	 */
	public static void writeLogFile(String data, String file_name)
	{
		if(!BackgroundScheduler.logEnabled)
		{
			
			return;
		}
		
		SimpleDateFormat sdf= new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault());
		
		String time_stamp = sdf.format(Calendar.getInstance().getTime());
		
		
		File myFile = new File(Environment.getExternalStorageDirectory(), file_name);
		
		if(!myFile.exists())
		{
		
			try 
			{
				myFile.createNewFile();
			} 
			catch(IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		try 
		{
			BufferedWriter buf = new BufferedWriter(new FileWriter(myFile, true));
			buf.append(time_stamp + " | " + data);
			buf.newLine();
			buf.close();
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the Android release string under key "38".
	 */
	public static void putOsRelease(JSONObject json)
	{
		if(json != null)
		{
			try 
			{
				json.put("38", Build.VERSION.RELEASE);
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the same release string under a caller-chosen key; putOsReleaseAs(json, "38") has the
	 * same effect as putOsRelease(json).
	 */
	public static void putOsReleaseAs(JSONObject json, String key)
	{
		if(json != null)
		{
			try 
			{
				json.put(key, Build.VERSION.RELEASE);
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes roaming as the string "1" or "0" under key "39", and skips the write when the
	 * telephony service is unavailable.
	 */
	public static void putRoamingFlag(Context context, JSONObject json)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if(json != null && tm != null)
		{
			try 
			{
				json.put("39", tm.isNetworkRoaming() ? "1" : "0");
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes used and total RAM in units of 0x100000 (1,048,576) bytes under keys "40" and "41".
	 * Before API 16 totalMem is unavailable, so both keys get -1. Example: totalMem of 4096 units
	 * and availMem of 1536 units give used 2560.
	 */
	public static void putMemoryInfo(Context context, JSONObject json)
	{
		long total = -1;
		long free = -1;
		long used = -1;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			// Integer division truncates, and used is computed from the two truncated values, so
			// it can differ by one from a division of the raw difference.
			total = mi.totalMem / 0x100000L;
			free = mi.availMem / 0x100000L;
			used = total - free;
		}
		
		if(json != null)
		{
			try 
			{
				
				json.put("40", used);
				json.put("41", total);
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void putSignalAsuLevel(JSONObject json, int data)
	{
		if(json != null)
		{
			try 
			{
				json.put("27", data);
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void putSignalDbm(JSONObject json, int data)
	{
		if(json != null)
		{
			try 
			{
				json.put("26", data);
			} 
			catch(JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	//fields:
	//28 - Youtube_r
	//29 - Youtube_s
	//30 - Facebook_r
	//31 - Facebook_s
	//32 - Browsers_r
	//33 - Browsers_s
	//34 - All_processes_r
	//35 - All_processes_s
	public static String putTrafficByApp(Context context, JSONObject json)
	{
		// Sums per-uid byte counters over the running processes into four buckets: the YouTube
		// package, the two Facebook packages, the twenty browser packages listed below, and all
		// processes. The results go under keys "28" to "35", received before sent for each bucket.
		long fb_rec = 0;
		long fb_send = 0;
		long yt_rec = 0;
		long yt_send = 0;
		long br_rec = 0;
		long br_send = 0;
		long pr_rec = 0;
		long pr_send = 0;
		
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		
		String br1 = "com.android.browser";//Android
		String br2 = "com.dolphin.browser.engine";//Dolphin
		String br3 = "com.android.chrome";//Chrome
		String br4 = "mobi.mgeek.TunnyBrowser"; //Dolphin 2
		String br5 = "com.dolphin.browser.zero"; //Dolphin Zero
		String br6 = "org.mozilla.firefox"; //Firefox
		String br7 = "com.opera.mini.native"; //Opera mini
		String br8 = "com.opera.browser"; //Opera browser
		String br9 = "com.opera.mini.native.beta"; //Opera mini beta
		String br10 = "com.tencent.ibibo.mtt"; //QQ Browser
		String br11 = "com.uc.browser.en"; //UC Browser
		String br12 = "com.yandex.browser"; //Yandex
		String br13 = "com.ksmobile.cb"; //CM Browser
		String br14 = "org.mozilla.firefox_beta"; //Firefox beta
		String br15 = "com.apusapps.browser"; //Apus browser
		String br16 = "com.baidu.browser.inter"; //Baidu
		String br17 = "com.cloudmosa.puffinFree"; //Puffin
		String br18 = "com.mx.browser"; //Maxthon
		String br19 = "com.ilegendsoft.mercury"; //Mercury
		String br20 = "com.sec.android.app.sbrowser"; //Samsung browser
		
		String[] br_types = {br1, br2, br3, br4, br5, br6, br7, br8, br9, br10,
				br11, br12, br13, br14, br15, br16, br17, br18, br19, br20};

		
		if(processes != null && processes.size() > 0)
		{
			for(ActivityManager.RunningAppProcessInfo info : processes)
			{
				
				
				// Counters are kept per uid, not per process, so rx and tx cover everything
				// running under that uid.
				int uid = info.uid;
				
				
				long rx = TrafficStats.getUidRxBytes(uid);
				long tx = TrafficStats.getUidTxBytes(uid);
				
				
				// A negative counter means the uid's stats are unsupported; such a process is left
				// out of the all-processes total and, by the same check below, out of every other
				// bucket.
				if(rx >= 0 && tx >= 0)
				{
					pr_rec += rx;
					pr_send += tx;
				}
				
				
				
				// YouTube is assigned rather than added, so if several processes match, the last
				// one's counters stand; the Facebook and browser buckets accumulate instead.
				if(info.processName.toLowerCase(Locale.getDefault()).equals("com.google.android.youtube"))
				{
					if(rx >= 0 && tx >= 0)
					{
						
						
						yt_rec = rx;
						yt_send = tx;

					}
				}
				
				if(info.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.katana"))
				{
					if(rx >= 0 && tx >= 0)
					{
						
						fb_rec += rx;
						fb_send += tx;

					}
				}
				
				if(info.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.lite"))
				{
					if(rx >= 0 && tx >= 0)
					{
						
						fb_rec += rx;
						fb_send += tx;

					}
				}
				
				// 20 is the length of br_types. Both sides are lowercased, so mixed-case entries
				// such as mobi.mgeek.TunnyBrowser still match.
				for(int j = 0; j < 20; j++)
				{
					if(info.processName.toLowerCase(Locale.getDefault()).equals(
							br_types[j].toLowerCase(Locale.getDefault())))
					{
						if(rx >= 0 && tx >= 0)
						{
							
							br_rec += rx;
							br_send += tx;

						}
					}
				}
			}
		}
		
		// The summary text is returned only when json is non-null and every put succeeds; a null
		// json or a JSONException yields "" even though the counters were gathered.
		if(json != null)
		{
			
			try 
			{
				json.put("28", yt_rec);
				json.put("29", yt_send);
				json.put("30", fb_rec);
				json.put("31", fb_send);
				json.put("32", br_rec);
				json.put("33", br_send);
				json.put("34", pr_rec);
				json.put("35", pr_send);
				
				String log = "";
				
				log += "TOTAL YOUTUBE RECEIVED: " + yt_rec + "\n";
				log += "TOTAL YOUTUBE SEND: " + yt_send + "\n";
				log += "TOTAL FACEBOOK RECEIVED: " + fb_rec + "\n";
				log += "TOTAL FACEBOOK SEND: " + fb_send + "\n";
				log += "TOTAL BROWSERS RECEIVED: " + br_rec + "\n";
				log += "TOTAL BROWSERS SEND: " + br_send + "\n";
				log += "TOTAL PROCESSES RECEIVED: " + pr_rec + "\n";
				log += "TOTAL PROCESSES SEND: " + pr_send + "\n";
				
				
				return log;
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return "";
	}
	
	/**
	 * From API 21 the battery percentage comes straight from BatteryManager's capacity property;
	 * earlier releases compute it from the sticky ACTION_BATTERY_CHANGED broadcast.
	 */
	public static int getBatteryLevel(Context context)
	{
	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	{
	BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
	return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
	}
	else
	{
	// Registering a null receiver does not listen for anything; it just returns the last sticky
	// battery broadcast, or null if none is available.
	Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	int batteryLevel = -1;
	int batteryScale = -1;
	if(intent != null)
	{
	batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	}
	// The level is scaled to a percentage and the cast truncates toward zero: level 45 with scale
	// 50 gives 0.9 × 100, which is 90.
	return (int)(((double)batteryLevel / (double)batteryScale) * 100.0d);

	}
	}
	
	
	
	/**
	 * Returns the integer versionCode of this app, or 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context)
	{
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return 0;
	}
	
	/**
	 * Same lookup as getVersionCode, returned as decimal text, with "0" on failure.
	 */
	public static String getVersionCodeString(Context context)
	{
		try {
			return Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).toString();
		} catch(PackageManager.NameNotFoundException e) {
		}
		return "0";
	}
	
	/**
	 * Compares the first-install and last-update times; they are equal until the app has been
	 * updated over an existing install, so true means no update has happened since installing.
	 */
	public static boolean isFirstInstall(Context context)
	{
		try 
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime
					== context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
		} 
		catch(PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	// one digit per permission: fine location, then phone state ("1" granted, "0" not)
	public static String getPermissionFlags(Context context)
	{
		// Example: location granted and phone state denied gives "10". The result always has
		// exactly two characters.
		String flags = "";
		
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			flags += "1";
		}
		else
		{
			flags += "0";
		}
		
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
		{
			flags += "1";
		}
		else
		{
			flags += "0";
		}
		
		return flags;
	}
	
	/**
	 * Writes carrier name, display name, SIM slot, data roaming, country, ICCID, MCC and MNC under
	 * keys "71" to "78" for the default data subscription. It needs API 22, a subscription id
	 * other than -1, READ_PHONE_STATE and an active SubscriptionInfo; if any is missing, nothing
	 * is written.
	 */
	public static void putSubscriptionInfo(Context context, JSONObject json)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			SubscriptionManager sm = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			
			// The id comes from getDefaultDataSubId, which returns -1 when no id can be
			// determined, and that case is skipped.
			int subscriptionId = getDefaultDataSubId(sm);
			
			if(subscriptionId != -1)
			{
				if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				{
					SubscriptionInfo info = sm.getActiveSubscriptionInfo(subscriptionId);
					
					if(info != null)
					{
						if(json != null)
						{
							try 
							{
								json.put("71", info.getCarrierName());
								json.put("72", info.getDisplayName());
								json.put("73", info.getSimSlotIndex());
								json.put("74", info.getDataRoaming());
								json.put("75", info.getCountryIso());
								json.put("76", info.getIccId());
								json.put("77", info.getMcc());
								json.put("78", info.getMnc());
							} 
							catch(JSONException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * From API 24 the public static getter is tried first. When it returns -1, or on older
	 * releases, a public no-argument getDefaultDataSubId is looked up on the manager's runtime
	 * class and invoked by reflection.
	 */
	public static int getDefaultDataSubId(SubscriptionManager sm)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
			
			if(subscriptionId != -1)
			{
				return subscriptionId;
			}
		}
		try 
		{
			// The invoke result is unboxed to int; any of the four reflection failures below is
			// printed and the method ends with -1.
			return (int)Class.forName(sm.getClass().getName()).getMethod("getDefaultDataSubId").invoke(sm);
		} 
		catch(IllegalAccessException e) 
		{
			e.printStackTrace();
		} 
		catch(InvocationTargetException e) 
		{
			e.printStackTrace();
		} 
		catch(NoSuchMethodException e) 
		{
			e.printStackTrace();
		} 
		catch(ClassNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Estimates total CPU busy share as a fraction from 0 to 1 by sampling the aggregate line of
	 * /proc/stat twice. From API 26 the file is not read and 0 is returned; an IOException also
	 * yields 0.
	 */
	public static float getCpuUsage()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			
			try 
			{
				
				RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
				String load = reader.readLine();
			
				// Splitting on runs of spaces makes toks[0] "cpu" and toks[1] to toks[8] user,
				// nice, system, idle, iowait, irq, softirq and steal. Idle (toks[4]) is kept apart
				// and the other seven are summed as busy time.
				String[] toks = load.split(" +");  
			
				long idle1 = Long.parseLong(toks[4]);
				long cpu1  = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
						  + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			
				try 
				{
					// The counters are cumulative since boot, so only the difference between two
					// samples 360 ms apart gives a rate over that window.
					Thread.sleep(360);
				} 
				catch (Exception e) {}
	
				// Seeking back to the start re-reads the file, which the kernel regenerates on
				// each read, so this line holds fresh counters.
				reader.seek(0);
				load = reader.readLine();
				reader.close();
			
				toks = load.split(" +");  
			
				long idle2 = Long.parseLong(toks[4]);
				long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
						 + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
			
				// Busy delta over busy-plus-idle delta: if busy time grows by 90 ticks and idle by
				// 210, the result is 90 / 300 = 0.3.
				return  ((float)(cpu2 - cpu1) / (float)((cpu2 + idle2) - (cpu1 + idle1)));
			
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
			}
		}
		
		return 0;
	}
	
	/**
	 * Reports power saving as on if any of four sources says so: PowerManager.isPowerSaveMode from
	 * API 21, the System settings "psm_switch" and "user_powersaver_enable", and the Global
	 * setting "low_power" from API 17.
	 */
	public static boolean isPowerSaveOn(Context context)
	{
		boolean lollipop_save_mode = false;
		boolean miui_save_mode = false;
		boolean samsung_save_mode = false;
		boolean android_powersave = false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			//check lollipop save mode
			PowerManager pw = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			
			lollipop_save_mode = pw.isPowerSaveMode();
		}
		
		// Each setting counts only when it is present and exactly "1"; a missing key or any other
		// value leaves its flag false.
		if(!TextUtils.isEmpty(Settings.System.getString(context.getContentResolver(), "psm_switch")))
		{
			if(Settings.System.getString(context.getContentResolver(), "psm_switch")
					.equals("1"))
			{
				miui_save_mode = true;
			}
		}
		
		
		if(!TextUtils.isEmpty(Settings.System.getString(context.getContentResolver(), "user_powersaver_enable")))
		{
			if(Settings.System.getString(context.getContentResolver(), "user_powersaver_enable")
					.equals("1"))
			{
				samsung_save_mode = true;
			}
		}
		
		//check powersave
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			if(!TextUtils.isEmpty(Settings.Global.getString(context.getContentResolver(), "low_power")))
			{
				if(Settings.Global.getString(context.getContentResolver(), "low_power")
						.equals("1"))
				{
					android_powersave = true;
				}
			}
		}
		
		if(lollipop_save_mode || miui_save_mode || samsung_save_mode || android_powersave)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Writes data under key, or "" when data is null or empty, and returns the same value. The
	 * write is skipped when json is null or key is empty, but the value is still returned.
	 */
	public static String putStringIfPresent(String data, JSONObject json, String key)
	{
		if(TextUtils.isEmpty(data))
		{
			if(json != null && !TextUtils.isEmpty(key))
			{
				try 
				{
					json.put(key, "");
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			return "";
		}
		else
		{
			if(json != null && !TextUtils.isEmpty(key))
			{
				try 
				{
					json.put(key, data);
				} 
				catch(JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
			return data;
		}
	}
	
	/**
	 * From API 23 the Wi-Fi MAC is read from the wlan0 network interface. Before that it comes
	 * from WifiInfo, with "" when that value is empty.
	 */
	public static String getMacAddress(Context context, WifiInfo wifiinfo)
	{
		String mac = "";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			mac = getWlanMacAddress();
		}
		else
		{
			if(!TextUtils.isEmpty(wifiinfo.getMacAddress()))
			{
				mac = wifiinfo.getMacAddress();
			}
			else
			{
				mac = "";
			}
		}
		
		return mac;
	}
	
	/**
	 * Finds the interface named wlan0, ignoring case, and formats its hardware address. It returns
	 * "" when that interface has no hardware address.
	 */
	public static String getWlanMacAddress() 
	{
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (intf.getName().equalsIgnoreCase("wlan0")) {
					byte[] mac = intf.getHardwareAddress();
					if (mac==null){
						return "";
					}
					StringBuilder buf = new StringBuilder();
					for (byte aMac : mac) {
						// Each byte becomes two lowercase hex digits plus a colon, and negative
						// bytes print as their unsigned value: bytes 0x0a and -1 give "0a:ff:"
						// before the trailing colon is removed below.
						buf.append(String.format("%02x:", aMac));
					}
					if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
					return buf.toString();
				}
			}
		} catch (Exception ex) { }
		// This fixed string is returned when no interface is named wlan0 or when enumeration
		// throws.
		return "02:00:00:00:00:00";
}
	
	/**
	 * Returns the legacy serving-cell area as text: the LAC for GSM phones, or for CDMA phones the
	 * base station latitude and longitude joined by a space. It returns "" without
	 * ACCESS_FINE_LOCATION, for other phone types, or when the location is null.
	 */
	public static String getLocationAreaCode(Context context, int use_legacy_cell, int min_signal)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		int lac = 0;
		int psc = 0;
		int cid = 0;
		String id = "";

		
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			
			if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
			{
				GsmCellLocation loc = (GsmCellLocation)tm.getCellLocation();
				if(loc == null)
				{
					return "";
				}
				lac = loc.getLac();
				cid = loc.getCid();
				psc = loc.getPsc();
				
				id = Integer.toString(lac);
				return id;
				
			}
			else if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
			{
				CdmaCellLocation loc = (CdmaCellLocation)tm.getCellLocation();
				if(loc == null)
				{
					return "";
				}
				cid = loc.getBaseStationId();
				
				id = loc.getBaseStationLatitude() + " " + loc.getBaseStationLongitude();
				
				return id;
			}
			else
			{
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Returns the serving cell id as decimal text: the CID on GSM phones, the base station id on
	 * CDMA phones. It returns "" in the same cases as getLocationAreaCode.
	 */
	public static String getCellIdString(Context context, int use_legacy_cell, int signal)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int cid = 0;
		int psc = 0;
		String id = "";
		
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)
		{
			if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
			{
				GsmCellLocation loc = (GsmCellLocation)tm.getCellLocation();
				if(loc == null)
				{
					return "";
				}
				cid = loc.getCid();
				psc = loc.getPsc();
				
				id = Integer.toString(cid);
				
				return id;
				
			}
			else if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
			{
				CdmaCellLocation loc = (CdmaCellLocation)tm.getCellLocation();
				if(loc == null)
				{
					return "";
				}
				
				cid = loc.getBaseStationId();
				id = Integer.toString(cid);
				
				return id;
			}
			else
			{
				return "";
			}
		}
		else
		{
			
			return "";
		}
	}
	
	
	/**
	 * Scans SignalStrength's public methods for one named getDbm and invokes it on s. If no such
	 * method exists, the default 99 is returned; if invoking throws, the value read so far is
	 * returned.
	 */
	public static int readDbm(SignalStrength s)
	{
		Integer dbm = 99;
		
		try
		{
			for(Method method : SignalStrength.class.getMethods())
			{
				try
				{
					if(method.getName().equals("getDbm"))
					{
						dbm = (Integer)method.invoke(s);
					}
				}
				catch(Exception e3)
				{
					e3.printStackTrace();
					return dbm;
				}
			}
		}
		catch(Exception e2)
		{
			e2.printStackTrace();
			return dbm;
		}
		
		return dbm;
	}
	
	/**
	 * Same reflective lookup as readDbm for getLevel, with -1 as the default when the method is
	 * absent or fails.
	 */
	public static int readLevel(SignalStrength s){
		Integer level = -1;
		try {
			for (Method method : SignalStrength.class.getMethods()){
				try {
					if (method.getName().equals("getLevel")){
						level = (Integer) method.invoke(s);
					}
				}
				catch(Exception e3){
					e3.printStackTrace();
					return level;
				}
			}
		}
		catch(Exception e2){
			e2.printStackTrace();
			return level;
		}
		return level;
	}
	
	/**
	 * Same reflective lookup for getAsuLevel with default 99. The outer catch prints and falls
	 * through to the same return, which gives the same result as returning from inside it.
	 */
	public static int readAsuLevel(SignalStrength s) {
		Integer asuLevel = 99;
		try {
			for (Method method : SignalStrength.class.getMethods()) {
				try {
					if (method.getName().equals("getAsuLevel")) {
						asuLevel = (Integer) method.invoke(s);
					}
				} catch (Exception e3) {
					e3.printStackTrace();
					return asuLevel;
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return asuLevel;
	}
	
	/**
	 * Looks up the cell whose identity equals use_legacy_cell and returns one field chosen by
	 * selector: 0 dBm, 1 ASU level, 2 the type name, and for LTE also 3 CQI, 4 RSRP, 5 RSRQ and 6
	 * RSSNR, which need API 26. It returns "" when nothing matches, for an unknown selector,
	 * before API 17, or without ACCESS_FINE_LOCATION.
	 */
	public static String getCellSignalByCid(Context context, int use_legacy_cell, int signal, int selector)
	{
		String val = "";

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
		    if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		    {
				return "";
			}

			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

			List<CellInfo>  n = tm.getAllCellInfo();
			if(n != null && !n.isEmpty()){
				// There is no break, so if several cells match, the last one in the list decides
				// the value.
				for(CellInfo info : n){
					if(info instanceof CellInfoCdma){
						CellInfoCdma CellInfoCdma = (CellInfoCdma)info;
						if (use_legacy_cell == CellInfoCdma.getCellIdentity().getBasestationId()){
							switch(selector){
								case 0:
									val = Integer.valueOf(CellInfoCdma.getCellSignalStrength().getDbm()).toString();
									break;
								case 1:
									val = Integer.valueOf(CellInfoCdma.getCellSignalStrength().getAsuLevel()).toString();
									break;
								case 2:
									val = "cdma";
									break;
								default:
									val = "";
									break;

								}
						}
					}
					else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
							info instanceof CellInfoWcdma)
				{
						CellInfoWcdma wcdma = (CellInfoWcdma)info;
						if (use_legacy_cell == wcdma.getCellIdentity().getCid()){
							switch(selector){
								case 0:
									val = Integer.valueOf(wcdma.getCellSignalStrength().getDbm()).toString();
									break;
								case 1:
									val = Integer.valueOf(wcdma.getCellSignalStrength().getAsuLevel()).toString();
									break;
								case 2:
									val = "wcdma";
									break;
								default:
									val = "";
									break;

							}
						}
				}
					else if(info instanceof CellInfoGsm){
						CellInfoGsm CellInfoGsm = (CellInfoGsm)info;
						if (use_legacy_cell == CellInfoGsm.getCellIdentity().getCid()){
							switch(selector){
								case 0:
									val = Integer.valueOf(CellInfoGsm.getCellSignalStrength().getDbm()).toString();
									break;
								case 1:
									val = Integer.valueOf(CellInfoGsm.getCellSignalStrength().getAsuLevel()).toString();
									break;
								case 2:
									val = "gsm";
									break;
								default:
									val = "";
									break;

							}
						}
					}
					else if(info instanceof CellInfoLte){
						CellInfoLte CellInfoLte = (CellInfoLte)info;
						if (use_legacy_cell == CellInfoLte.getCellIdentity().getCi()){
							switch(selector){
								case 0:
									val = Integer.valueOf(CellInfoLte.getCellSignalStrength().getDbm()).toString();
									break;
								case 1:
									val = Integer.valueOf(CellInfoLte.getCellSignalStrength().getAsuLevel()).toString();
									break;
								case 2:
									val = "lte";
									break;
								case 3:
									if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
										val = Integer.valueOf(CellInfoLte.getCellSignalStrength().getCqi()).toString();
									}
									else{
										val = "";
									}
									break;
								case 4:
									if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
										val = Integer.valueOf(CellInfoLte.getCellSignalStrength().getRsrp()).toString();
									}
									else{
										val = "";
									}
									break;
								case 5:
									if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
										val = Integer.valueOf(CellInfoLte.getCellSignalStrength().getRsrq()).toString();
									}
									else{
										val = "";
									}
									break;
								case 6:
									if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
										val = Integer.valueOf(CellInfoLte.getCellSignalStrength().getRssnr()).toString();
									}
									else{
										val = "";
									}
									break;
								default:
									val = "";
									break;

							}
						}
					}
				}
			}
		}
		else
		{
			
			return "";
		}

		return val;
	}

	/**
	 * Returns the Wi-Fi signal in one of three forms chosen by method: 0 the raw RSSI in dBm, 1
	 * the 0 to 100 quality from rssiToQuality, 2 a 21-step level scaled to 0 to 100. Only method 0
	 * writes the value, under key "21"; an unknown method returns 0.
	 */
	public static int getWifiSignal(Context context, WifiInfo wifiinfo, int method, JSONObject json)
	{
		int signal = 0;
		switch(method)
		{
			case 0:
				signal = wifiinfo.getRssi();
				break;
			case 1:
				signal = rssiToQuality(wifiinfo.getRssi());
				break;
			case 2:
				// calculateSignalLevel with 21 levels gives 0 to 20, and multiplying by 5 spreads
				// that over 0 to 100 in steps of 5; level 13 becomes 65.
				signal = WifiManager.calculateSignalLevel(wifiinfo.getRssi(), 21);
				signal *= 5;
				break;	
		}
		
		if(method == 0)
		{
			if(json != null)
			{
				try 
				{
					json.put("21", signal);
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}	
		}
		
		return signal;
	}
	
	/**
	 * Maps RSSI linearly onto 0 to 100, clamped at -100 dBm and -50 dBm. For example, -75 gives
	 * (-75 + 100) × 2 = 50.
	 */
	public static int rssiToQuality(int rssi)
	{
	    if (rssi<= -100)
	    {
	        return 0;
	    }
	    else if (rssi>= -50)
	    {
	        return 100;
	    }
	    else
	    {
	        return (rssi+ 100)* 2;
	    }
	}
	
	/**
	 * Converts a signal reading to a percentage based on the current network type from
	 * NetworkUtils. A reading of 99 or more, or any exception, gives -1.
	 */
	public static int toSignalPercent(int rssi, Context context)
	{
		if (rssi >= 99)
		{
			return -1;
		}

		try
		{
			int net_type = NetworkUtils.getNetworkType(context);
			if(net_type == TelephonyManager.NETWORK_TYPE_LTE)
			{
				// For LTE the value is only offset by 3, not scaled to a percentage, so 20 becomes
				// 23.
				rssi += 3;
				return rssi;
			}
			else if(net_type == TelephonyManager.NETWORK_TYPE_UMTS)
			{
				if(rssi <= 31)
				{
					// A UMTS reading of up to 31 is scaled against 31: 15 gives round(1500 / 31) =
					// 48.
					return (int) Math.round(rssi * 100.0 / 31.0);
				}
				else
				{
					rssi += 5;
					// A larger UMTS reading is offset by 5 and scaled against 95: 40 becomes 45,
					// and round(45 / 95 × 100) = 47.
					return (int) Math.round(rssi / 95.0 * 100.0);
				}
			}
			else
			{
				// Every other network type uses the 0 to 31 scale: 20 gives round(64.52) = 65.
				return (int) Math.round(rssi * 100.0 / 31.0);
			}
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/** The signal in dBm from the latest SignalStrength a phone listener passed on; 99 before any. */
	static int lastSignalDbm = 99;

	/**
	 * Overwrites the shared static reading, so every later reader of lastSignalDbm sees this
	 * value, or 99 if the reflective getDbm lookup failed.
	 */
	public static void updateSignalStrength(SignalStrength s)
	{
		lastSignalDbm = readDbm(s);
	}

	/** The app has no purchase of its own, so it is never the paid version. */
	public static boolean isProVersion(Context context)
	{
		return false;
	}

	/**
	 * Reads the sticky battery broadcast through a null receiver. Charging and full both count as
	 * charging; a missing broadcast gives status -1 and therefore false.
	 */
	public static boolean isCharging(Context context)
	{
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = intent == null ? -1 : intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
	}

	/**
	 * Returns the "os.version" system property, which the JVM fills from the kernel release, or ""
	 * when it is absent.
	 */
	public static String getKernelVersion(Context context)
	{
		return System.getProperty("os.version", "");
	}

	/**
	 * Returns the number of processors the runtime reports as available right now.
	 */
	public static int getCpuCount(Context context)
	{
		return Runtime.getRuntime().availableProcessors();
	}

	/** In kHz, from cpu0's cpufreq; -1 when it can't be read. */
	public static int getCpuMaxFrequency(Context context)
	{
		try
		{
			// The file holds one decimal number, so "1800000" gives 1800000. An empty file makes
			// readLine return null, and the resulting NullPointerException is caught as a
			// RuntimeException, as is a NumberFormatException, giving -1.
			return Integer.parseInt(readFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").trim());
		}
		catch(IOException | RuntimeException e)
		{
			return -1;
		}
	}

	/** The chip the CPU sits on, as the build names it. */
	public static String getSocketType(Context context)
	{
		return Build.HARDWARE;
	}

	/**
	 * Tries the "model name" field first, then "Hardware", then "Processor", since different CPU
	 * architectures use different field names.
	 */
	public static String getCpuModel(Context context)
	{
		return cpuInfoValue("model name", "Hardware", "Processor");
	}

	/**
	 * Tries "vendor_id" first and then "CPU implementer".
	 */
	public static String getCpuVendor(Context context)
	{
		return cpuInfoValue("vendor_id", "CPU implementer");
	}

	/** The value of the first of these /proc/cpuinfo fields that it holds; "" without one. */
	private static String cpuInfoValue(String... fields)
	{
		try
		{
			// The whole file is read once. The field loop is the outer one, so a field earlier in
			// the argument list wins even if a later field appears first in the file.
			List<String> lines = java.nio.file.Files.readAllLines(new File("/proc/cpuinfo").toPath());
			for(String field : fields)
			{
				for(String line : lines)
				{
					int colon = line.indexOf(':');
					// colon > 0 requires a non-empty name before the colon. Names are compared
					// after trimming, so tab-padded lines such as "model name\t: ..." still match.
					if(colon > 0 && line.substring(0, colon).trim().equals(field))
					{
						return line.substring(colon + 1).trim();
					}
				}
			}
		}
		catch(IOException | RuntimeException e)
		{
		}
		return "";
	}

	/**
	 * try-with-resources closes the file on every path; readLine returns null when the file is
	 * empty.
	 */
	private static String readFirstLine(String path) throws IOException
	{
		try(RandomAccessFile file = new RandomAccessFile(path, "r"))
		{
			return file.readLine();
		}
	}

	/**
	 * Takes alternating key and value arguments, so putValues(json, "a", 1, "b", true) sets "a" to
	 * 1 and "b" to true. A JSONException stops at the failing pair, leaving earlier pairs written.
	 */
	private static void putValues(JSONObject json, Object... pairs)
	{
		try
		{
			for(int i = 0; i < pairs.length; i += 2)
			{
				json.put((String) pairs[i], pairs[i + 1]);
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the battery percentage from getBatteryLevel and the combined power-save flag from
	 * isPowerSaveOn.
	 */
	public static void putBatteryInfo(Context context, JSONObject json)
	{
		putValues(json, "battery_level", getBatteryLevel(context), "power_save", isPowerSaveOn(context));
	}

	/** Free and total bytes of the app's data partition. */
	public static void putStorageInfo(Context context, JSONObject json)
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// getAvailableBytes counts only blocks available to the app, so it can be lower than the
		// filesystem's total free space.
		putValues(json, "storage_free", stat.getAvailableBytes(), "storage_total", stat.getTotalBytes());
	}

	public static void putDisplayInfo(Context context, JSONObject json)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Writes width and height in physical pixels for the current orientation, plus the density
		// bucket in dots per inch.
		putValues(json, "display_width", metrics.widthPixels, "display_height", metrics.heightPixels, "display_dpi", metrics.densityDpi);
	}

	public static void putLocaleInfo(Context context, JSONObject json)
	{
		// Writes Locale.toString, for example "en_US", with language and country joined by an
		// underscore.
		putValues(json, "locale", Locale.getDefault().toString());
	}

	public static void putTimeInfo(JSONObject json)
	{
		// Writes the current time in milliseconds since the Unix epoch and the default time zone's
		// ID, such as "Europe/Paris".
		putValues(json, "time", System.currentTimeMillis(), "time_zone", TimeZone.getDefault().getID());
	}

	public static void putKernelInfo(JSONObject json)
	{
		// Writes the "os.arch" system property, or "" when it is absent.
		putValues(json, "kernel_arch", System.getProperty("os.arch", ""));
	}

	public static void putCpuInfo(Context context, JSONObject json)
	{
		// Writes the supported ABIs joined by commas in the platform's preference order, for
		// example "arm64-v8a,armeabi-v7a".
		putValues(json, "cpu_abis", TextUtils.join(",", Build.SUPPORTED_ABIS));
	}

	public static void putSettingsInfo(Context context, JSONObject json)
	{
		// Each Global setting reads 0 when absent and 1 when on, so both keys always get an
		// integer.
		putValues(json, "airplane_mode", Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0),
				"auto_time", Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0));
	}
}
