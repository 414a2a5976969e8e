/*
 * Wraps one private preference file named from the package name plus ".app_data". String and
 * boolean values are stored by key, and missing keys read as the given default or false.
 */
package com.evnotra.oto.leveraged.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preference file, apart from the default preferences.
 */
public class SharedPreferencesHelper {
    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesHelper(Context context) {
        // The file name differs from the default preferences, so values here never mix with
        // settings stored there.
        mSharedPreferences = context.getSharedPreferences(context.getPackageName() + ".app_data", Context.MODE_PRIVATE);
    }

    public void saveData(String key, String value) {
        // apply writes in the background, but a read right after returns the new value.
        mSharedPreferences.edit().putString(key, value).apply();
    }

    public void saveData(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }

    public String getData(String key, String defaultValue) {
        return mSharedPreferences.getString(key, defaultValue);
    }

    public boolean getBooleanData(String key) {
        return mSharedPreferences.getBoolean(key, false);
    }
}
