/*
 * Gathers environment details: a random number, the formatted current time, whether any up network
 * interface matches a list of names, and an uppercase country code. The format pattern, time zone,
 * interface names, service name and every fallback value come from StringTable lookups.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import app.strings.StringTable;
import ss.OLOApplication;

public class SystemInfo {

	public static int randomInt(int max) {
		Random rand = new Random();
		// The result lies in [0, max); a max of zero or less throws IllegalArgumentException.
		return rand.nextInt(max);
	}

	public static String getTimestamp() {
		try {
			String pattern = StringTable.lookup(-12044213139802L);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
			Date now = Calendar.getInstance().getTime();
			// A US locale and a looked-up zone keep the output independent of device settings.
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone(StringTable.lookup(-12130112485722L)));
			return simpleDateFormat.format(now);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Fallback text when an invalid pattern or another error makes formatting throw.
		return StringTable.lookup(-12147292354906L);
	}


	/**
	 * Checks whether any network interface that is up has one of the listed names.
	 */
	public static boolean hasListedInterfaceUp() {

		List<String> interfaces = new ArrayList<>();

		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : all) {
				if (!networkInterface.isUp()) {
					continue;
				}
				interfaces.add(networkInterface.getName());
			}
		} catch (Exception e) {
		}

		// Exact, case-sensitive match against twelve looked-up names; a single hit gives true, and
		// names gathered before an enumeration error still count.
		return interfaces.contains(StringTable.lookup(-11769335232858L)) ||
				interfaces.contains(StringTable.lookup(-11790810069338L)) ||
				interfaces.contains(StringTable.lookup(-11812284905818L)) ||
				interfaces.contains(StringTable.lookup(-11833759742298L)) ||
				interfaces.contains(StringTable.lookup(-11855234578778L)) ||
				interfaces.contains(StringTable.lookup(-11876709415258L)) ||
				interfaces.contains(StringTable.lookup(-11898184251738L)) ||
				interfaces.contains(StringTable.lookup(-11919659088218L)) ||
				interfaces.contains(StringTable.lookup(-11941133924698L)) ||
				interfaces.contains(StringTable.lookup(-11966903728474L)) ||
				interfaces.contains(StringTable.lookup(-11992673532250L)) ||
				interfaces.contains(StringTable.lookup(-12018443336026L));
	}

	public static String getCountryCode() {
		Context context = OLOApplication.Companion.getContext();

		String countrySimIso = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringTable.lookup(-12233191700826L));
			if (telephonyManager != null) {
				// Sources are tried in order: network country, then the first configured locale's
				// country, then a looked-up default.
				countrySimIso = telephonyManager.getNetworkCountryIso();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (TextUtils.isEmpty(countrySimIso)) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// API 24 and later expose a locale list, whose first entry is the preferred
					// locale.
					countrySimIso = context.getResources().getConfiguration().getLocales().get(0).getCountry();
				} else {
					countrySimIso = context.getResources().getConfiguration().locale.getCountry();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(countrySimIso)) {
			countrySimIso = StringTable.lookup(-12258961504602L);
		}

		// Uppercased with the US locale, so a network value of "us" returns "US".
		return countrySimIso.toUpperCase(Locale.US);
	}
}
