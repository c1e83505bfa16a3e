/*
 * Wraps private-mode SharedPreferences files taken from the application context. putValue and
 * getValue pick the typed editor method or getter from the runtime class of the value or the
 * default, so the caller's default decides how a key is read. A key must therefore be read as the
 * same type it was stored as.
 */
package com.zennora.scan.util;

import android.content.Context;
import android.content.SharedPreferences;

import ss.OLOApplication;

import java.util.Set;

public final class PrefsUtils {

    static {
        // Touches OLOApplication's context when the class loads, so that context must already be
        // in place before PrefsUtils is first used.
        OLOApplication.Companion.getContext().getPackageName();
    }

    public static SharedPreferences getPrefs(String name) {
        return OLOApplication.Companion.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * eg:存储数据到sp中
     */
    public static void putValue(SharedPreferences sp, String key, Object value) {

        SharedPreferences.Editor editor = sp.edit();

        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            // Any other type, such as Double, or a null value, throws before anything is written.
            throw new RuntimeException("未知类型,无法存储");
        }

        // apply() updates the in-memory values at once and writes to disk asynchronously,
        // reporting no result.
        editor.apply();
    }

    /**
     * @param key          保存在sp中的key
     * @param defaultValue 如果sp中未保存该key的值时的默认值
     * @return 返回sp中保存的值，若没有保存该属性，则返回默认值
     */
    public static <T> T getValue(SharedPreferences sp, String key, T defaultValue) {

        // A null default matches no branch and returns null without reading the key.
        if (defaultValue instanceof String) {
            return (T) sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            // The primitive result is boxed back to T; for example, a default of 0 with 5 stored
            // returns Integer 5.
            return (T) ((Object) sp.getInt(key, (Integer) defaultValue));
        } else if (defaultValue instanceof Boolean) {
            return (T) ((Object) sp.getBoolean(key, (Boolean) defaultValue));
        } else if (defaultValue instanceof Float) {
            return (T) ((Object) sp.getFloat(key, (Float) defaultValue));
        } else if (defaultValue instanceof Long) {
            return (T) ((Object) sp.getLong(key, (Long) defaultValue));
        } else if (defaultValue instanceof Set) {
            return (T) sp.getStringSet(key, (Set<String>) defaultValue);
        }
        return null;
    }
}
