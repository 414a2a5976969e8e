/*
 * Saves, looks up and deletes text notes keyed by content id, each public method doing its
 * database work inside a SafeAsyncTask and then calling an optional Observer. setTextNote is an
 * upsert: it asks findTextNoteId whether a row exists, updates or inserts accordingly, and passes
 * the row id to the observer as data. Exceptions are printed and swallowed inside call, so
 * observers are notified even after a failure.
 */
package com.evnotra.qaplatform.logic;

import android.content.ContentValues;
import android.database.Cursor;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.NotesCompositeTable;

import java.util.Observer;

import roboguice.util.SafeAsyncTask;

public class NotesStorage {

    public static void setTextNote(final long contentId, final String note, final Observer observer) {
        new SafeAsyncTask<Long>() {

            @Override
            public Long call() throws Exception {
                // -1 stands for no row; it is what the observer receives if nothing was found or
                // inserted.
                long newID = -1;
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(NotesCompositeTable.C_NOTE, note);
                    contentValues.put(NotesCompositeTable.C_CONTENT_ID, contentId);
                    contentValues.put(NotesCompositeTable.C_UPDATED_AT, System.currentTimeMillis());
                    // Runs synchronously in this same task, before the write.
                    newID = findTextNoteId(contentId);
                    if (newID != -1) {
                        // Updates every row for this content id. The id returned is the existing
                        // row's, so repeated saves report the same id.
                        QAPlatformApp.getApp().databaseHelper.getWritableDatabase().update(NotesCompositeTable.TABLE_NAME, contentValues, "content_id=?", new String[] {Long.toString(contentId)});
                    }
                    else {
                        // New rows get a creation time instead of an update time.
                        contentValues.remove(NotesCompositeTable.C_UPDATED_AT);
                        contentValues.put(NotesCompositeTable.C_CREATED_AT, System.currentTimeMillis());
                        // SQLiteDatabase.insert returns the new row id, or -1 on failure.
                        newID = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().insert(NotesCompositeTable.TABLE_NAME, null, contentValues);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                return newID;
            }

            @Override
            public void onSuccess(Long newID) {
                if (observer != null) {
                    // The id arrives as a Long in the data argument; the text fragment's watcher
                    // reads it with instanceof.
                    observer.update(null, newID);
                }
            }
        }.execute();
    }

    /**
     * Returns the id of the first notes row for contentId, or -1 when there is none or the query
     * throws. Example: content whose note has id 7 gives 7.
     */
    private static long findTextNoteId(long contentId) {
        Cursor cursor = null;
        long result = -1;
        try {
            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().select("id").from("notes").where("content_id=" + contentId).result(), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Read with getInt, so the column value comes back as an int widened to long.
                    result = cursor.getInt(0);
                }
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
        return result;
    }

    /**
     * Removes every note for contentId, then calls the observer with null data, even if the delete
     * threw.
     */
    public static void deleteTextNote(final long contentId, final Observer observer) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                Cursor cursor = null;
                try {
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().deleteFrom("notes").where("content_id=" + contentId).result(), null);
                    if (cursor != null) {
                        // The DELETE issued through rawQuery only runs when the cursor is stepped.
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
     * With no where clause, this clears the notes for all content.
     */
    public static void deleteAllTextNotes(final Observer observer) {
        new SafeAsyncTask<Void>() {

            @Override
            public Void call() throws Exception {
                Cursor cursor = null;
                try {
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().deleteFrom("notes").result(), null);
                    if (cursor != null) {
                        // Stepping the cursor executes the DELETE before it is closed.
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
