/*
 * Wraps one app-private SharedPreferences file, named by SHARED_PATH, behind a single lazily
 * created instance so callers read and write int, string and boolean values by key. Each write
 * opens an editor, sets or removes one key and commits with apply(), which updates memory at once
 * and writes to disk in the background.
 */
package com.pelmebex.features.common.language;

import android.content.Context;
import android.content.SharedPreferences;

public class CommSharedUtil {

    private final static String SHARED_PATH = "app_info";

    private static CommSharedUtil helper;

    private SharedPreferences sharedPreferences;

    private CommSharedUtil(Context context) {
        sharedPreferences = context.getSharedPreferences(SHARED_PATH, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's Context builds the instance; later calls return that same instance
     * whatever Context they pass.
     */
    public static CommSharedUtil getInstance(Context context) {
        if (helper == null) {
            helper = new CommSharedUtil(context);
        }

        return helper;
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public int getInt(String key) {
        // Returns 0 when the key is absent, so a stored 0 and a missing key look the same; the
        // two-argument overload lets the caller choose the default.
        return sharedPreferences.getInt(key, 0);
    }

    public void putString(String key,  String value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public String getString(String key) {
        // Returns null when the key has never been stored or has been removed.
        return sharedPreferences.getString(key, null);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }


    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }


    public void remove(String key) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(key);
        edit.apply();
    }


}
