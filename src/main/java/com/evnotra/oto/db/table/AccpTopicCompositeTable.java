/*
 * Maps rows of the accp_topics table to plain objects, one per cursor row, using the static column
 * names to find each value. Unlike the ABIM topics it has no sub-sub-topic level, so rows carry
 * only main and sub topic numbers.
 */
package com.evnotra.oto.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class AccpTopicCompositeTable {
    public static String TABLE_NAME = "accp_topics";
    public static String C_ID = "id";
    public static String C_MAIN_TOPIC_NUM = "main_topic_num";
    public static String C_TITLE = "title";
    public static String C_SUB_TOPIC_NUM = "sub_topic_num";
    public static String C_ITEM_CNT = "item_cnt";
    public static String C_VOLUME_ID = "volume_id";

    /**
     * Defaults of -1 and null remain for any column the cursor lacks, and AccpTopicsListAdapter
     * treats a -1 sub-topic number as a non-header row.
     */
    public long mId = -1;
    public long mMainTopicNum = -1;
    public String mTitle = null;
    public long mSubTopicNum = -1;
    public long mCount = -1;
    public long mVolumeId = -1;

    /**
     * Consumes the cursor forward from its current position without rewinding or closing it, so
     * the caller keeps ownership. Example: a cursor with only id and title columns yields objects
     * whose counts show as -1 in the adapter.
     */
    public static ArrayList<AccpTopicCompositeTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }
        // creates array the size of this cursor, which should be the size of
        // the result set
        ArrayList<AccpTopicCompositeTable> result = new ArrayList<AccpTopicCompositeTable>(
                cursor.getCount());
        // gets indices for all the columns
        int indexId = cursor.getColumnIndex(C_ID);
        // getColumnIndex gives -1 for an absent name, so each field check below reads only columns
        // the query returned.
        int indexMainTopicNum = cursor.getColumnIndex(C_MAIN_TOPIC_NUM);
        int indexTitle = cursor.getColumnIndex(C_TITLE);
        int indexSubTopicNum = cursor.getColumnIndex(C_SUB_TOPIC_NUM);
        int indexCount = cursor.getColumnIndex(C_ITEM_CNT);
        int indexVolumeId = cursor.getColumnIndex(C_VOLUME_ID);

        // iterates over all entries, extracting each column item
        while (cursor.moveToNext()) {
            AccpTopicCompositeTable content = new AccpTopicCompositeTable();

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

            result.add(content);
        }

        return result;
    }
}
