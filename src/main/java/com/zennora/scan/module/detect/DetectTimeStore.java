/*
 * Stores, in the "Detect" preferences under WIFI_DETECT_TIME_DATA, a set of "name,millis" strings
 * that record when each network was last recorded. recordTime ignores a null or empty name.
 * Otherwise it drops the first stored entry for that name, adds one with the current time and
 * writes the whole set back.
 */
package com.zennora.scan.module.detect;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zennora.scan.util.PrefsUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class DetectTimeStore {
    private static final SharedPreferences prefs = PrefsUtils.getPrefs("Detect");
    private static final Set<String> defaultTimes = new HashSet<>();

    public static void recordTime(String network) {
        if (!TextUtils.isEmpty(network)) {
            // Works on a new HashSet, so the loaded set is not changed in place.
            Set<String> times = new HashSet<>(loadTimes());
            String entry = null;
            Iterator<String> iterator = times.iterator();
            while (iterator.hasNext()) {
                String time = iterator.next();
                // The entry whose name before the last comma (the timestamp's) is network is the
                // one replaced; a name may hold commas itself.
                if (time.lastIndexOf(',') == network.length() && time.startsWith(network)) {
                    entry = time;
                    break;
                }
            }
            if (!TextUtils.isEmpty(entry)) {
                times.remove(entry);
            }
            // The new entry is added whether or not an old one was found.
            times.add(network + "," + System.currentTimeMillis());
            PrefsUtils.putValue(prefs, "WIFI_DETECT_TIME_DATA", times);
        }
    }

    private static Set<String> loadTimes() {
        // With nothing stored, the shared empty defaultTimes set is returned.
        return PrefsUtils.getValue(prefs, "WIFI_DETECT_TIME_DATA", defaultTimes);
    }
}
