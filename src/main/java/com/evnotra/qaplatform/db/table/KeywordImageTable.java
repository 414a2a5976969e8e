/*
 * Loads rows of a keywords_images query into KeywordImageTable objects, each linked to a keyword
 * through mKeywordId. initialize walks the cursor forward from its current position and passes
 * each row to initializeSingle. initializeSingle copies whichever of the five columns the cursor
 * returns.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class KeywordImageTable {
    public static       String TABLE_NAME      = "keywords_images";

    public static       String C_ID           = "id";
    public static       String C_KEYWORD_ID   = "keyword_id";
    public static       String C_NAME         = "name";
    public static       String C_CAPTION      = "caption";
    public static       String C_IMAGE        = "image";

    public long   mId            = -1;
    public long   mKeywordId     = -1;
    public String mName          = null;
    public String mCaption       = null;
    public byte[] mImage         = null;

    /**
     * A null cursor throws IllegalArgumentException, and an empty cursor gives an empty list. The
     * cursor is left past its last row and is not closed.
     */
    public static ArrayList<KeywordImageTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        ArrayList<KeywordImageTable> data = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            KeywordImageTable composite = initializeSingle(cursor);
            data.add(composite);
        }

        return data;
    }

    /**
     * Reads only the current row without moving the cursor. Columns missing from the query leave
     * mId and mKeywordId at -1 and the text and image fields null.
     */
    public static KeywordImageTable initializeSingle(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        final int indexId        = cursor.getColumnIndex(C_ID);
        final int indexKeywordId = cursor.getColumnIndex(C_KEYWORD_ID);
        final int indexCaption   = cursor.getColumnIndex(C_CAPTION);
        final int indexName      = cursor.getColumnIndex(C_NAME);
        final int indexImage     = cursor.getColumnIndex(C_IMAGE);

        KeywordImageTable image = new KeywordImageTable();

        if (indexId >= 0)
            image.mId = cursor.getLong(indexId);
        if (indexKeywordId >= 0)
            image.mKeywordId = cursor.getLong(indexKeywordId);
        if (indexCaption >= 0)
            image.mCaption = cursor.getString(indexCaption);
        if (indexName >= 0)
            image.mName = cursor.getString(indexName);
        if (indexImage >= 0)
            image.mImage = cursor.getBlob(indexImage);

        return image;
    }

}
