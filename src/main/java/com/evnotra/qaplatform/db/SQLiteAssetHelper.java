/*
 * Opens the content database, with the version check and migration run on the first call. Callers
 * go through getWritableDatabase or getReadableDatabase, which share one open database until
 * close. A database file that does not exist yet is copied from the assets. A file older than the
 * bundled version goes through the two-step migration before it is deleted, and its data reaches
 * the new copy after the copy is made.
 */
package com.evnotra.qaplatform.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the content database, copied from assets/databases/ on first use. When the installed
 * database is older than the bundled version, the bundled one replaces it and the migration moves
 * the user's data across: old database into a temporary one, then the temporary one into the new.
 */
public class SQLiteAssetHelper {
    private static final String TAG = SQLiteAssetHelper.class.getSimpleName();
    private static final String ASSET_DB_PATH = "databases";

    private final Context mContext;
    private final String mName;
    private final int mVersion;
    private final SQLMigration mMigration;
    private SQLiteDatabase mDatabase;

    public SQLiteAssetHelper(Context context, String name, int version, SQLMigration migration) {
        mContext = context;
        mName = name;
        mVersion = version;
        mMigration = migration;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        // The open database is kept and returned on later calls; after close it is opened again.
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        File file = mContext.getDatabasePath(mName);
        SQLiteDatabase temp = null;
        if (file.exists()) {
            SQLiteDatabase installed = open(file);
            // An installed database at the bundled version or newer is used as it is. Example:
            // with a bundled version of 5, version 5 or 6 opens directly and version 3 is
            // replaced.
            if (installed.getVersion() >= mVersion) {
                return mDatabase = installed;
            }
            Log.i(TAG, "Upgrading " + mName + " from version " + installed.getVersion() + " to " + mVersion);
            if (mMigration != null) {
                mMigration.mIsTempMigration = true;
                // First step: the user's data goes from the old database into a temporary one,
                // called with a null target.
                temp = mMigration.migrateSensitiveData(installed, null, null);
            }
            installed.close();
            // Only after the first step has read everything can the old file be deleted.
            SQLiteDatabase.deleteDatabase(file);
        }
        // If there is no migration, the replaced database's user data is lost and only the bundled
        // content remains.
        copyDatabaseFromAssets(file);
        mDatabase = open(file);
        // The version is stamped on the copy, so the next open does not take this path again.
        mDatabase.setVersion(mVersion);
        if (temp != null) {
            // Second step: the flag is cleared, then the temporary database's data is written into
            // the fresh copy.
            mMigration.mIsTempMigration = false;
            mMigration.migrateSensitiveData(temp, mDatabase, null);
            temp.close();
        }
        return mDatabase;
    }

    public SQLiteDatabase getReadableDatabase() {
        // Reads and writes use the same read-write connection.
        return getWritableDatabase();
    }

    public synchronized void close() {
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        // Cleared even when the database was already closed, so the next call opens it again.
        mDatabase = null;
    }

    private static SQLiteDatabase open(File file) {
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private void copyDatabaseFromAssets(File file) {
        try (InputStream in = mContext.getAssets().open(ASSET_DB_PATH + "/" + mName)) {
            FileUtils.copyInputStreamToFile(in, file);
        } catch (IOException ex) {
            // A failed copy is thrown as an unchecked exception, so the caller gets no database.
            throw new IllegalStateException("Unable to copy " + mName + " from assets", ex);
        }
    }
}
