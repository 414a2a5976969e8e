/*
 * Maps rows of the abim_topics table to plain objects. The static column-name strings are matched
 * against the cursor's columns, and initialize walks the cursor once, turning each row into one
 * object whose fields keep -1 or null when a column is absent.
 */
package com.evnotra.oto.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class AbimTopicCompositeTable {
    public static String TABLE_NAME = "abim_topics";
    public static String C_ID = "id";
    public static String C_MAIN_TOPIC_NUM = "main_topic_num";
    public static String C_TITLE = "title";
    public static String C_SUB_TOPIC_NUM = "sub_topic_num";
    public static String C_ITEM_CNT = "item_cnt";
    public static String C_VOLUME_ID = "volume_id";
    public static String C_SUB_SUB_TOPIC_NUM = "sub_sub_topic_num";

    /**
     * The -1 defaults mark a missing column. AbimTopicsListAdapter compares the sub and sub-sub
     * numbers against zero, so a missing number never reads as a heading.
     */
    public long mId = -1;
    public long mMainTopicNum = -1;
    public String mTitle = null;
    public long mSubTopicNum = -1;
    public long mCount = -1;
    public long mVolumeId = -1;
    public long mSubSubTopicNum = -1;

    /**
     * Reads from the cursor's current position onward with moveToNext, so a fresh cursor yields
     * every row but a moved one skips earlier rows. The cursor is neither rewound nor closed,
     * which is left to the caller. An empty cursor gives an empty list, and a null one throws
     * IllegalArgumentException.
     */
    public static ArrayList<AbimTopicCompositeTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }
        // creates array the size of this cursor, which should be the size of
        // the result set
        ArrayList<AbimTopicCompositeTable> result = new ArrayList<AbimTopicCompositeTable>(
                cursor.getCount());
        // gets indices for all the columns
        int indexId = cursor.getColumnIndex(C_ID);
        // Indices are looked up once, outside the loop. getColumnIndex returns -1 for an absent
        // column, and the checks below rely on that.
        int indexMainTopicNum = cursor.getColumnIndex(C_MAIN_TOPIC_NUM);
        int indexTitle = cursor.getColumnIndex(C_TITLE);
        int indexSubTopicNum = cursor.getColumnIndex(C_SUB_TOPIC_NUM);
        int indexCount = cursor.getColumnIndex(C_ITEM_CNT);
        int indexVolumeId = cursor.getColumnIndex(C_VOLUME_ID);
        int indexSubSubTopicNum = cursor.getColumnIndex(C_SUB_SUB_TOPIC_NUM);

        // iterates over all entries, extracting each column item
        while (cursor.moveToNext()) {
            AbimTopicCompositeTable content = new AbimTopicCompositeTable();

            // check if column exists before grabbing value, if column is
            // missing the field keeps its default
            if (indexId >= 0) {
                content.mId = cursor.getLong(indexId);
            }

            if (indexMainTopicNum >= 0) {
                content.mMainTopicNum = cursor.getLong(indexMainTopicNum);
            }

            if (indexTitle >= 0) {
                content.mTitle = cursor.getString(indexTitle);
            }

            if (indexSubTopicNum >= 0) {
                content.mSubTopicNum = cursor.getLong(indexSubTopicNum);
            }

            if (indexCount >= 0) {
                content.mCount = cursor.getLong(indexCount);
            }

            if (indexVolumeId >= 0) {
                content.mVolumeId = cursor.getLong(indexVolumeId);
            }

            if (indexSubSubTopicNum >= 0) {
                content.mSubSubTopicNum = cursor.getLong(indexSubSubTopicNum);
            }

            result.add(content);
        }

        return result;
    }
}
