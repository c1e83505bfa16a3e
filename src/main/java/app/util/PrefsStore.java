/*
 * Typed wrapper over the default SharedPreferences. A list is stored as one string joined with a
 * three-character separator, and an object is stored as Gson JSON. Object lists go through both
 * layers: each item is serialized to JSON and the JSON strings are joined. Writes use apply, so
 * they reach disk asynchronously while reads see them at once.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

public class PrefsStore {

	private SharedPreferences prefs;
	
	
	public PrefsStore(Context context) {
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
	}
	
	/**
	 * Write paths call these guards so a null key or value fails with NullPointerException before
	 * the editor is touched.
	 */
	public void requireKey(String key) {
		if (key == null) {
			throw new NullPointerException();
		}
	}
	
	public void requireValue(String value) {
		if (value == null) {
			throw new NullPointerException();
		}
	}

	public boolean getBooleanOrDefault(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}
	
	public Object getObject(String key, Class<?> type) {
		String json = getString(key);
		Gson gson = new Gson();
		// Gson gives null for the empty string returned for a missing key, which becomes a
		// NullPointerException here, so callers must handle absent keys.
		Object value = gson.fromJson(json, type);
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}
	
	public boolean getBoolean(String key) {
		return getBooleanOrDefault(key, false);
	}
	
	public int getIntOrDefault(String key, int def) {
		return prefs.getInt(key, def);
	}

	public ArrayList<Object> getObjectList(String key, Class<?> type) {
		Gson gson = new Gson();
		ArrayList<String> strings = getStringList(key);
		ArrayList<Object> values = new ArrayList<Object>();
		for (String string : strings) {
			try {
				// An item that fails to parse is printed and skipped, so the result can be shorter
				// than the stored list.
				values.add(gson.fromJson(string, type));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return values;
	}
	
	public int getInt(String key) {
		return getIntOrDefault(key, 0);
	}
	
	public long getLongOrDefault(String key, long def) {
		return prefs.getLong(key, def);
	}
	
	// List items are stored as one string joined with a rare separator
	public ArrayList<String> getStringList(String key)
	{
		// A missing key yields "", which TextUtils.split turns into an empty list; an item that
		// contains the separator comes back as two items.
		return new ArrayList<String>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), "\u201a\u2017\u201a")));
	}
	
	public Set<String> getStringSetOrDefault(String key, Set<String> def) {
		return prefs.getStringSet(key, def);
	}
	
	public String getString(String key) {
		return prefs.getString(key, "");
	}
	
	
	public void putBoolean(String key, boolean value) {
		requireKey(key);
		prefs.edit().putBoolean(key, value).apply();
	}
	
	public void putObjectList(String key, ArrayList<Object> value) {
		requireKey(key);
		Gson gson = new Gson();
		ArrayList<String> jsonList = new ArrayList<String>();
		for (Object object : value) {
			String json = gson.toJson(object);
			jsonList.add(json);
		}
		// Example: two objects become two JSON strings, joined by the separator into one stored
		// value.
		putStringList(key, jsonList);
	}
	
	public void putInt(String key, int value) {
		requireKey(key);
		prefs.edit().putInt(key, value).apply();
	}
	
	public void putStringList(String key, ArrayList<String> stringArray)
	{
		requireKey(key);
		prefs.edit().putString(key, TextUtils.join("\u201a\u2017\u201a", stringArray.toArray(new String[stringArray.size()]))).apply();
	}
	
	public void putLong(String key, long value) {
		requireKey(key);
		prefs.edit().putLong(key, value).apply();
	}
	
	public void putObject(String key, Object value) {
		try {
			requireKey(key);
			Gson gson = new Gson();
			putString(key, gson.toJson(value));
		} catch (Exception e) {
			// If serialization or the key check fails, any earlier value under the key is removed
			// rather than left in place.
			remove(key);
		}
	}
	

	public void putStringSet(String key, Set<String> value) {
		requireKey(key);
		prefs.edit().putStringSet(key, value).apply();
	}
	
	public void putString(String key, String value) {
		// A null value returns before the key check, so putString(null, null) does nothing instead
		// of throwing.
		if (value == null) {
			return;
		}
		requireKey(key);
		requireValue(value);
		prefs.edit().putString(key, value).apply();
	}
	
	public void clear() {
		// Wipes every key in the default preferences file, including any written elsewhere through
		// PreferenceManager.
		prefs.edit().clear().apply();
	}
	
	public void remove(String key) {
		prefs.edit().remove(key).apply();
	}
}
