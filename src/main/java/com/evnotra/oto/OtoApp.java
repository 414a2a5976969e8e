/*
 * Sets up the process on start: after the platform's own setup it installs the app's database
 * helper, then the preference storage, the backend client and the synchronizer, in that order.
 */
package com.evnotra.oto;

import com.evnotra.oto.db.ContentDatabase;
import com.evnotra.oto.db.OtoSQLMigration;
import com.evnotra.oto.leveraged.storage.ChestSharedPreferencesStorage;
import com.evnotra.oto.leveraged.sync.OTOSynchronizer;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.SQLiteAssetHelper;
import com.melronex.bend.BendClient;

/**
 * The app: opens the bundled content database, then sets up the preference storage, the backend
 * client and the synchronizer.
 */
public class OtoApp extends QAPlatformApp {

    @Override
    public void onCreate() {
        super.onCreate();

        // Replaces the platform app's helper, which screens reach as
        // QAPlatformApp.getApp().databaseHelper. The constructor only stores its arguments; the
        // copy and any migration happen on the first getWritableDatabase call.
        databaseHelper = new SQLiteAssetHelper(this, ContentDatabase.DATABASE_NAME, ContentDatabase.DATABASE_VERSION,
                new OtoSQLMigration(this));

        // The storage is initialised here, before any activity starts, because the launcher reads
        // the login session from it in onCreate.
        ChestSharedPreferencesStorage.getInstance().init(this);

        BendClient.initialize(this, getString(R.string.config_bend_url),
                getString(R.string.config_bend_app_key), getString(R.string.config_bend_app_secret), null);

        OTOSynchronizer.getInstance().init();
    }
}
