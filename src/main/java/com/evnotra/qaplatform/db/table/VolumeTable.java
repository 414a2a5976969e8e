/*
 * Turns rows of a volumes query into VolumeTable objects with title, note, item count, position
 * and group id. initialize resolves column indexes once, then walks the cursor from its current
 * position and creates one object per row. Fields for missing columns stay at -1 or null.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class VolumeTable {
    public static       String TABLE_NAME      = "volumes";
    public static       String C_ID            = "id";
    /**
     * initialize looks up only C_ID, so mId comes from the id column, never from _id.
     */
    public static       String C__ID           = "_id";
    public static       String C_TITLE         = "title";
    public static       String C_NOTE          = "note";
    public static       String C_ITEM_CNT      = "item_cnt";
    public static       String C_POSITION      = "position";
    public static       String C_VOLUME_GROUP_ID = "volume_group_id";

    public long   mId            = -1;
    public String mTitle         = null;
    public String mNote          = null;
    /**
     * Filled from the item_cnt column, not counted from rows. It is -1 when that column is absent.
     */
    public long   mCount         = -1;
    public long   mPosition      = -1;
    public long mVolumeGroupId  = -1;

    /**
     * Throws IllegalArgumentException for a null cursor, and an empty cursor gives an empty list.
     * The cursor is left past its last row and is not closed here.
     */
    static
    public ArrayList<VolumeTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        ArrayList<VolumeTable> data = new ArrayList<>(cursor.getCount());

        final int indexId            = cursor.getColumnIndex(C_ID);
        final int indexTitle         = cursor.getColumnIndex(C_TITLE);
        final int indexNote          = cursor.getColumnIndex(C_NOTE);
        final int indexCount         = cursor.getColumnIndex(C_ITEM_CNT);
        final int indexPosition      = cursor.getColumnIndex(C_POSITION);
        final int indexGroupId       = cursor.getColumnIndex(C_VOLUME_GROUP_ID);

        while (cursor.moveToNext()) {
            VolumeTable content = new VolumeTable();

            if (indexId >= 0)
                content.mId = cursor.getLong(indexId);
            if (indexTitle >= 0)
                content.mTitle = cursor.getString(indexTitle);
            if (indexNote >= 0)
                content.mNote = cursor.getString(indexNote);
            if (indexCount >= 0)
                content.mCount = cursor.getLong(indexCount);
            if (indexPosition >= 0)
                content.mPosition = cursor.getLong(indexPosition);
            if (indexGroupId >= 0)
                content.mVolumeGroupId = cursor.getLong(indexGroupId);

            data.add(content);
        }

        return data;
    }
}
