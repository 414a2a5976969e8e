/*
 * Sets a content row's starred column to 1 or 0 in a background task, with no callback, so callers
 * cannot tell when or whether it finished.
 */
package com.evnotra.qaplatform.logic;

import android.database.Cursor;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.QueryBuilder;

import roboguice.util.SafeAsyncTask;

public class FavoriteStorage {

    public static void setFavorite(final boolean isFavorite, final long contentId) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                Cursor cursor = null;
                try {
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().update("content").set("starred=" + (isFavorite ? "1" : "0")).where("id=" + contentId).result(), null);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    if (cursor != null) {
                        // The UPDATE issued through rawQuery only runs when its cursor is stepped,
                        // so this move applies it before close.
                        cursor.moveToFirst();
                        cursor.close();
                    }
                }
                return null;
            }
        }.execute();
    }
}
