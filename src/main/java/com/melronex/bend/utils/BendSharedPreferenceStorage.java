/*
 * A process-wide holder for the app's default SharedPreferences, used to save and read the current
 * installation id. init must run before either accessor, because the preferences field is only
 * assigned there.
 */
package com.melronex.bend.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

public class BendSharedPreferenceStorage {
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;

    /**
     * The nested class creates the single instance on the first getInstance call, and class
     * initialisation makes this thread-safe.
     */
    protected static class Holder {
      static final BendSharedPreferenceStorage sInstance = new BendSharedPreferenceStorage();
    }

    public static BendSharedPreferenceStorage getInstance() {
      return Holder.sInstance;
    }

    public void init(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setCurrentInstallationId(@Nullable String installationId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("current_installation_id", installationId);
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    @Nullable
    public String getCurrentInstallationId() {
        return mSharedPreferences.getString("current_installation_id", null);
    }
}
