/*
 * Wraps an org.json object parsed from a string and offers typed getters that return a default
 * instead of throwing when a key is missing or cannot be converted.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapper {

	JSONObject json;
	
	/**
	 * Stays false when parsing fails; json is then null and the getters throw
	 * NullPointerException, so check hasFailed before reading.
	 */
	boolean valid = false;
	
	public JsonWrapper(String jsonString) {
		
		try {
			json = new JSONObject(jsonString);
			valid = true;
		} catch (JSONException e) {
			valid = false;
		}
		
	}
	
	public int getInt(String key) {
		return getIntOrDefault(key, 0);
	}
	
	public int getIntOrDefault(String key, int def) {
		try {
			// org.json coerces where it can, so a stored value of "12" reads as 12.
			return json.getInt(key);
		} catch (JSONException e) {
			return def;
		}
	}
	
	
	public long getLong(String key) {
		return getLongOrDefault(key, 0);
	}
	
	public long getLongOrDefault(String key, long def) {
		try {
			return json.getLong(key);
		} catch (JSONException e) {
			return def;
		}
	}
	
	public String getString(String key) {
		return getStringOrDefault(key, "");
	}
	
	public String getStringOrDefault(String key, String def) {
		try {
			return json.getString(key);
		} catch (JSONException e) {
			return def;
		}
	}
	
	public boolean hasFailed() {
		return !valid;
	}
	
}
