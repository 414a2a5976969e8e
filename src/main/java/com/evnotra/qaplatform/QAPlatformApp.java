/*
 * Application subclass that stores itself in a static field for global access and starts the
 * Flurry analytics agent with verbose logging when a release key is configured.
 */
package com.evnotra.qaplatform;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.evnotra.qaplatform.db.SQLiteAssetHelper;
import com.flurry.android.FlurryAgent;

public class QAPlatformApp extends Application {

    public SQLiteAssetHelper databaseHelper;
    private static final String TAG = QAPlatformApp.class.getSimpleName();

    /**
     * Set in onCreate, which runs before any activity is created, so getApp returns null only
     * before that point.
     */
    private static QAPlatformApp instance;

    public static QAPlatformApp getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        String flurryKey = getString(R.string.config_flurry_apikey_release);
        // The agent is built only when the key resource is non-empty, so a build without a key
        // skips analytics.
        if (!TextUtils.isEmpty(flurryKey)) {
            new FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .withLogLevel(Log.VERBOSE)
                    .build(this, flurryKey);
        }
    }
}
