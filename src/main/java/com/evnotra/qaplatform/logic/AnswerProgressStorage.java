/*
 * Sets a content row's status to 1 for a correct answer or -1 otherwise, writing it in a
 * background task with no result or callback.
 */
package com.evnotra.qaplatform.logic;

import android.database.Cursor;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.QueryBuilder;

import roboguice.util.SafeAsyncTask;

public class AnswerProgressStorage {

    public static void setAnswer(final boolean isCorrect, final long contentId) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                Cursor c = null;
                try {
                    c = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().update("content").set("status=" + (isCorrect ? "1" : "-1")).where("id=" + contentId).result(), null);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    if (c != null) {
                        // rawQuery's cursor runs its SQL lazily, so stepping it here is what makes
                        // the UPDATE take effect before close.
                        c.moveToFirst();
                        c.close();
                    }
                }
                return null;
            }
        }.execute();
    }
}
