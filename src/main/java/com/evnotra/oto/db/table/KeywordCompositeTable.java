package com.evnotra.oto.db.table;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Row model for the keyword table, holding the keyword text and its item count.
 */
public class KeywordCompositeTable {
    public static String TABLE_NAME = "keyword";
    public static String C_ID = "id";
    public static String C_KEYWORD = "keyword";
    public static String C_ITEM_CNT = "item_cnt";

    /**
     * -1, or null for the keyword, means the column was absent from the cursor.
     */
    public long mId = -1;
    public String mKeyword = null;
    public long mCount = -1;

    /**
     * Consumes rows from the cursor's current position to the end and leaves the cursor open.
     */
    public static ArrayList<KeywordCompositeTable> initialize(Cursor cursor) {
        if (cursor == null) {
            // A null cursor is rejected instead of producing an empty list.
            throw new IllegalArgumentException("Cursor is null");
        }
        // creates array the size of this cursor, which should be the size of
        // the result set
        ArrayList<KeywordCompositeTable> result = new ArrayList<KeywordCompositeTable>(
                cursor.getCount());
        // gets indices for all the columns
        int indexId = cursor.getColumnIndex(C_ID);
        // A result of -1 here means that column is skipped for every row.
        int indexKeyword = cursor.getColumnIndex(C_KEYWORD);
        int indexCount = cursor.getColumnIndex(C_ITEM_CNT);

        // iterates over all entries, extracting each column item
        while (cursor.moveToNext()) {
            KeywordCompositeTable content = new KeywordCompositeTable();

            // check if column exists before grabbing value, if column is
            // missing the field keeps its default
            if (indexId >= 0) {
                content.mId = cursor.getLong(indexId);
            }

            if (indexKeyword >= 0) {
                content.mKeyword = cursor.getString(indexKeyword);
            }

            if (indexCount >= 0) {
                content.mCount = cursor.getLong(indexCount);
            }

            result.add(content);
        }

        return result;
    }
}
