/*
 * Inserts and deletes rows in the audio notes table, each operation inside a SafeAsyncTask. Every
 * method takes an optional Observer that is called with null arguments in onSuccess. Because call
 * catches its own exceptions and returns normally, the observer is notified even when the database
 * work failed. Deletes go through rawQuery, whose cursor is stepped once so that the statement
 * actually runs.
 */
package com.evnotra.qaplatform.logic;

import android.content.ContentValues;
import android.database.Cursor;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;

import java.util.Observer;

import roboguice.util.SafeAsyncTask;

public class AudioNotesStorage {

    /**
     * Stores the raw audio bytes with the content id, the duration as given, and the current time
     * in milliseconds as the creation time.
     */
    public static void addAudioNote(final long contentId, final byte[] audio, final long duration, final Observer observer) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(AudioNotesCompositeTable.C_AUDIO, audio);
                    contentValues.put(AudioNotesCompositeTable.C_CONTENT_ID, contentId);
                    contentValues.put(AudioNotesCompositeTable.C_DURATION, duration);
                    contentValues.put(AudioNotesCompositeTable.C_CREATED_AT, System.currentTimeMillis());
                    // The row id that insert returns is not kept, so the observer cannot learn the
                    // new id.
                    QAPlatformApp.getApp().databaseHelper.getWritableDatabase().insert(AudioNotesCompositeTable.TABLE_NAME, null, contentValues);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            public void onSuccess(Void params) {
                if (observer != null) {
                    observer.update(null, null);
                }
            }
        }.execute();
    }

    /**
     * Deletes the row whose id matches audioId; an unknown id deletes nothing and still notifies
     * the observer.
     */
    public static void deleteAudioNote(final long audioId, final Observer observer) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                Cursor cursor = null;
                try {
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().deleteFrom(AudioNotesCompositeTable.TABLE_NAME).where("id=" + audioId).result(), null);
                    if (cursor != null) {
                        // rawQuery prepares the DELETE without running it; moving the cursor
                        // executes it, and the finally block closes the cursor even if that
                        // throws.
                        cursor.moveToFirst();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(Void params) {
                if (observer != null) {
                    observer.update(null, null);
                }
            }
        }.execute();
    }

    /**
     * Deletes every audio note attached to contentId.
     */
    public static void deleteAllAudioNotes(final long contentId, final Observer observer) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                Cursor cursor = null;
                try {
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().deleteFrom(AudioNotesCompositeTable.TABLE_NAME).where("content_id=" + contentId).result(), null);
                    if (cursor != null) {
                        // Stepping the cursor is what runs the DELETE.
                        cursor.moveToFirst();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(Void params) {
                if (observer != null) {
                    observer.update(null, null);
                }
            }
        }.execute();
    }

    /**
     * With no where clause, this empties the whole audio notes table.
     */
    public static void deleteAllAudioNotes(final Observer observer) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                Cursor cursor = null;
                try {
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().deleteFrom(AudioNotesCompositeTable.TABLE_NAME).result(), null);
                    if (cursor != null) {
                        // As above, the move executes the statement before close.
                        cursor.moveToFirst();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(Void params) {
                if (observer != null) {
                    observer.update(null, null);
                }
            }
        }.execute();
    }
}
