/*
 * Reads volume_info rows into VolumeInfoTable objects, one per cursor row from the cursor's
 * current position on. It copies id, title, volume id and the webarchive blob when the query
 * returns those columns.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class VolumeInfoTable {
    public static       String TABLE_NAME     = "volume_info";
    public static       String C_ID           = "id";
    /**
     * initialize looks up only C_ID, so mId is filled from the id column and never from _id.
     */
    public static       String C__ID          = "_id";
    public static       String C_TITLE        = "title";
    public static       String C_VOLUME_ID    = "volume_id";
    public static       String C_WEBARCHIVE   = "webarchive";

    public long   mId            = -1;
    public String mTitle         = null;
    public long   mVolumeId      = -1;
    /**
     * Holds raw bytes from getBlob. It is null if the query omits webarchive.
     */
    public byte[] mWebarchive    = null;

    /**
     * Throws IllegalArgumentException for a null cursor. Leaves the cursor past its last row and
     * open.
     */
    public static ArrayList<VolumeInfoTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        ArrayList<VolumeInfoTable> data = new ArrayList<>(cursor.getCount());

        final int indexId        = cursor.getColumnIndex(C_ID);
        final int indexTitle     = cursor.getColumnIndex(C_TITLE);
        final int indexVolumeId  = cursor.getColumnIndex(C_VOLUME_ID);
        final int indexWebarchive = cursor.getColumnIndex(C_WEBARCHIVE);

        while (cursor.moveToNext()) {
            VolumeInfoTable content = new VolumeInfoTable();

            if (indexId >= 0)
                content.mId = cursor.getLong(indexId);
            if (indexTitle >= 0)
                content.mTitle = cursor.getString(indexTitle);
            if (indexVolumeId >= 0)
                content.mVolumeId = cursor.getLong(indexVolumeId);
            if (indexWebarchive >= 0)
                content.mWebarchive = cursor.getBlob(indexWebarchive);

            data.add(content);
        }

        return data;
    }
}
