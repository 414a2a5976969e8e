/*
 * Copies user data from the library database into a temporary database, creating one with the
 * known schema if none is given. Notes, audio notes and content flags are migrated in that order
 * and the elapsed time is logged. The observer, if any, is then notified with null arguments
 * before the temporary database is returned.
 */
package com.evnotra.oto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evnotra.qaplatform.db.SQLMigration;

import java.util.Observer;

public class OtoSQLMigration extends SQLMigration {
    public OtoSQLMigration(Context context) {
        mContext = context;
    }

    @Override
    public SQLiteDatabase migrateSensitiveData(SQLiteDatabase libraryDatabase,
                                               SQLiteDatabase tempDatabase,
                                               Observer observer) {
        long start = System.currentTimeMillis();
        if (tempDatabase == null) {
            tempDatabase = createTempDatabaseWithKnownSchema();
        }

        migrateNotes(libraryDatabase, tempDatabase);
        migrateAudioNotes(libraryDatabase, tempDatabase);
        migrateContentFlags(libraryDatabase, tempDatabase);

        Log.e(TAG, "Migration complete in " + (System.currentTimeMillis() - start) + " ms.");

        if (observer != null) {
            observer.update(null, null);
        }

        return tempDatabase;
    }
}
