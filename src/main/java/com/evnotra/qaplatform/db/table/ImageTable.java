/*
 * Converts rows of an images query into ImageTable objects, one per row. The split matches
 * ContentCompositeTable: initialize iterates the cursor, and initializeSingle copies the present
 * columns of the current row. Absent columns leave their fields at the defaults.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class ImageTable {
    public static       String TABLE_NAME      = "images";
    public static       String C_ID            = "id";
    public static       String C_CONTENT_ID    = "content_id";
    public static       String C_NAME          = "name";
    public static       String C_TITLE         = "title";
    public static       String C_IMAGE         = "image";
    public static       String C_IN_RATIONALE  = "in_rationale";

    public long    mId           = -1;
    public long    mContentId    = -1;
    public String  mName         = null;
    public String  mTitle        = null;
    /**
     * Holds the image bytes as stored, read with getBlob. It is null when the query omits the
     * image column.
     */
    public byte[]  mImage        = null;
    public boolean mInRationale  = false;

    /**
     * A null cursor throws IllegalArgumentException. Iteration starts from the cursor's current
     * position and stops after the last row, leaving the cursor there and open.
     */
    static
    public ArrayList<ImageTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        ArrayList<ImageTable> data = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            ImageTable composite = initializeSingle(cursor);
            data.add(composite);
        }
        return data;
    }

    /**
     * Does not move the cursor, so it must already sit on a row.
     */
    static
    public ImageTable initializeSingle(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        final int indexId          = cursor.getColumnIndex(C_ID);
        final int indexContentId   = cursor.getColumnIndex(C_CONTENT_ID);
        final int indexTitle       = cursor.getColumnIndex(C_TITLE);
        final int indexName        = cursor.getColumnIndex(C_NAME);
        final int indexImage       = cursor.getColumnIndex(C_IMAGE);
        final int indexInRationale = cursor.getColumnIndex(C_IN_RATIONALE);


        ImageTable content = new ImageTable();

        if (indexId >= 0)
            content.mId = cursor.getLong(indexId);
        if (indexContentId >= 0)
            content.mContentId = cursor.getLong(indexContentId);
        if (indexTitle >= 0)
            content.mTitle = cursor.getString(indexTitle);
        if (indexName >= 0)
            content.mName = cursor.getString(indexName);
        if (indexImage >= 0)
            content.mImage = cursor.getBlob(indexImage);
        // Unlike the starred test in ContentCompositeTable, any nonzero value gives true,
        // including negatives. So -1 and 1 both yield true, and only 0 yields false.
        if (indexInRationale >= 0)
            content.mInRationale = cursor.getInt(indexInRationale) != 0; // if different than 0 => true

        return content;
    }
}
