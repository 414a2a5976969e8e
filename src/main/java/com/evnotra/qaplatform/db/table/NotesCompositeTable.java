/*
 * Builds NotesCompositeTable objects from a notes query, one per cursor row. Each can carry an
 * item number and volume id, taken from the same column names ContentCompositeTable reads. Column
 * indexes are resolved once before the loop and reused for every row.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class NotesCompositeTable {
    public static       String TABLE_NAME              = "notes";
    public static       String C_ID                   = "id";
    public static       String C_CONTENT_ID           = "content_id";
    public static       String C_NOTE                 = "note";
    public static       String C_CREATED_AT           = "created_at";
    public static       String C_UPDATED_AT           = "updated_at";

    /**
     * These are filled only when the query also returns item_num and volume_id columns. Otherwise
     * the fields stay -1.
     */
    public static       String C_CONTENT_ITEM_NUM     = "item_num";
    public static       String C_CONTENT_VOLUME_ID    = "volume_id";



    public long mId            = -1;
    public long mContentId     = -1;
    /**
     * Left null when the query has no note column. The numeric fields use -1 for the same case.
     */
    public String mNote;
    public long mCreatedAt     = -1;
    public long mUpdatedAt     = -1;
    public long mContentItemNum = -1;
    public long mContentVolumeId = -1;

    /**
     * Throws IllegalArgumentException on a null cursor. Reading starts at the cursor's current
     * position, so rows already passed are skipped; three rows ahead give three notes. The cursor
     * ends past its last row and stays open.
     */
    static
    public ArrayList<NotesCompositeTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        ArrayList<NotesCompositeTable> notes = new ArrayList<>(cursor.getCount());

        // An index of -1 means the column is missing. Each read below is guarded by >= 0, so a
        // missing column leaves its field at the default instead of throwing.
        final int indexId   = cursor.getColumnIndex(C_ID);
        final int indexContentId = cursor.getColumnIndex(C_CONTENT_ID);
        final int indexNote = cursor.getColumnIndex(C_NOTE);
        final int indexCreatedAt = cursor.getColumnIndex(C_CREATED_AT);
        final int indexUpdatedAt = cursor.getColumnIndex(C_UPDATED_AT);

        final int indexContentItemNum = cursor.getColumnIndex(C_CONTENT_ITEM_NUM);
        final int indexContentVolumeId = cursor.getColumnIndex(C_CONTENT_VOLUME_ID);

        while (cursor.moveToNext()) {
            NotesCompositeTable note = new NotesCompositeTable();

            if (indexId >= 0)
                note.mId = cursor.getLong(indexId);
            if (indexContentId >= 0)
                note.mContentId = cursor.getLong(indexContentId);
            if (indexNote >= 0)
                note.mNote = cursor.getString(indexNote);
            if (indexCreatedAt >= 0)
                note.mCreatedAt = cursor.getLong(indexCreatedAt);
            if (indexUpdatedAt >= 0)
                note.mUpdatedAt = cursor.getLong(indexUpdatedAt);

            if (indexContentItemNum >= 0)
                note.mContentItemNum = cursor.getLong(indexContentItemNum);
            if (indexContentVolumeId >= 0)
                note.mContentVolumeId = cursor.getLong(indexContentVolumeId);

            notes.add(note);
        }
        return notes;
    }
}
