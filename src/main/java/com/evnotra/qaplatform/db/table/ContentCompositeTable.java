/*
 * Turns rows of a content query into ContentCompositeTable objects. initialize loops the cursor
 * from its current position and hands each row to initializeSingle. initializeSingle looks up
 * every known column and copies only those present into a new object. Fields for absent columns
 * keep their defaults. Callers may also call initializeSingle directly on a cursor they have
 * already positioned on a row.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class ContentCompositeTable {
    public static       String TABLE_NAME            = "content";
    public static       String C_ID                  = "id";
    /**
     * id and _id are read into separate fields, mId and m_Id. A query may return either, both or
     * neither.
     */
    public static       String C__ID                 = "_id";
    public static       String C_TITLE               = "title";
    public static       String C_QUESTION            = "question";
    public static       String C_RATIONALE           = "rationale";
    public static       String C_VOLUME_ID           = "volume_id";
    public static       String C_ANSWERS_CNT         = "answers_cnt";
    public static       String C_CORRECT_ANSWER      = "correct_answer";
    public static       String C_FULL_TEXT           = "full_text";
    public static       String C_ITEM_NUM            = "item_num";
    public static       String C_SET_NUM             = "set_num";

    public static       String C_STATUS              = "status";
    /**
     * These are marker values for the status column. mStatus defaults to 0 when the column is
     * absent, which is the same value as NEVER_TRIED_ANSWER_MARKER.
     */
    public static final int    NEVER_TRIED_ANSWER_MARKER = 0;
    public static final int    CORRECT_ANSWER_MARKER     = 1;
    public static final int    INCORRECT_ANSWER_MARKER   = -1;

    public static       String C_STARRED             = "starred";
    public static       String C_SNIPPET             = "snippet";
    public static       String C_BOOK_VOLUME         = "book_volume";
    public static       String C_PURCHASED           = "purchases_status";

    public static       String C_NOTES_COUNT         = "notes_count";

    public long   mId                 = -1;
    /**
     * value of the _id column
     */
    public long   m_Id                = -1;
    public String mTitle              = null;
    /**
     * Question and rationale are kept as raw blobs read with getBlob, not as text.
     */
    public byte[] mQuestion           = null;
    public byte[] mRationale          = null;
    public long   mVolumeId           = -1;
    public long   mAnswerCount        = -1;
    public String mCorrectAnswer      = null;
    public String mFullText           = null;
    public long   mItemNum            = -1;
    public long   mSetNum             = -1;
    public long   mStatus             = 0;
    public boolean mStarred           = false;
    public String mSnippet            = null;
    public String mBookVolume         = null;
    /**
     * Stays -1 when the query has no purchases_status column. Otherwise it holds that column's
     * value read with getInt.
     */
    public int    mPurchased          = -1;

    public long mNotesCount           = -1;

    /**
     * Throws IllegalArgumentException for a null cursor. An empty cursor, or one already past its
     * last row, yields an empty list. The cursor is left after its last row and is not closed
     * here.
     */
    public static ArrayList<ContentCompositeTable> initialize(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        // getCount only sizes the list's initial capacity. Rows the cursor passed before this call
        // are not added, so the list can end up shorter than that count.
        ArrayList<ContentCompositeTable> data = new ArrayList<>(cursor.getCount());

        while (cursor.moveToNext()) {
            ContentCompositeTable composite = initializeSingle(cursor);
            data.add(composite);
        }
        return data;
    }

    /**
     * Reads the row the cursor is on and does not move the cursor, so the caller must position it
     * first. Column indexes are looked up again on every call, so initialize repeats those lookups
     * once per row.
     */
    public static ContentCompositeTable initializeSingle(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cursor is null");
        }

        final int indexId = cursor.getColumnIndex(C_ID);
        final int index_Id = cursor.getColumnIndex(C__ID);
        final int indexTitle = cursor.getColumnIndex(C_TITLE);
        final int indexQuestion = cursor.getColumnIndex(C_QUESTION);
        final int indexRationale = cursor.getColumnIndex(C_RATIONALE);
        final int indexVolumeId = cursor.getColumnIndex(C_VOLUME_ID);
        final int indexAnswerCount = cursor.getColumnIndex(C_ANSWERS_CNT);
        final int indexCorrectAnswer = cursor.getColumnIndex(C_CORRECT_ANSWER);
        final int indexFullText = cursor.getColumnIndex(C_FULL_TEXT);
        final int indexItemNum = cursor.getColumnIndex(C_ITEM_NUM);
        final int indexSetNum = cursor.getColumnIndex(C_SET_NUM);
        final int indexStatus = cursor.getColumnIndex(C_STATUS);
        final int indexStarred = cursor.getColumnIndex(C_STARRED);
        final int indexSnippet = cursor.getColumnIndex(C_SNIPPET);
        final int indexBookVolume = cursor.getColumnIndex(C_BOOK_VOLUME);
        final int indexPurchased = cursor.getColumnIndex(C_PURCHASED);
        final int indexNotesCount = cursor.getColumnIndex(C_NOTES_COUNT);

        ContentCompositeTable content = new ContentCompositeTable();

        if (indexId >= 0)
            content.mId = cursor.getLong(indexId);
        if (index_Id >= 0)
            content.m_Id = cursor.getLong(index_Id);
        if (indexTitle >= 0)
            content.mTitle = cursor.getString(indexTitle);
        if (indexQuestion >= 0)
            content.mQuestion = cursor.getBlob(indexQuestion);
        if (indexRationale >= 0)
            content.mRationale = cursor.getBlob(indexRationale);
        if (indexVolumeId >= 0)
            content.mVolumeId = cursor.getLong(indexVolumeId);
        if (indexAnswerCount >= 0)
            content.mAnswerCount = cursor.getLong(indexAnswerCount);
        if (indexCorrectAnswer >= 0)
            content.mCorrectAnswer = cursor.getString(indexCorrectAnswer);
        if (indexFullText >= 0)
            content.mFullText = cursor.getString(indexFullText);
        if (indexItemNum >= 0)
            content.mItemNum = cursor.getLong(indexItemNum);
        if (indexSetNum >= 0)
            content.mSetNum = cursor.getLong(indexSetNum);
        if (indexStatus >= 0)
            content.mStatus = cursor.getLong(indexStatus);
        // Any value of 1 or more counts as starred, so 0 and negatives give false. For example, 2
        // gives true and -1 gives false. ImageTable's in_rationale test uses != 0 instead.
        if (indexStarred >= 0)
            content.mStarred = cursor.getInt(indexStarred) >= 1;
        if (indexSnippet >= 0)
            content.mSnippet = cursor.getString(indexSnippet);
        if (indexBookVolume >= 0)
            content.mBookVolume = cursor.getString(indexBookVolume);
        if (indexPurchased >= 0)
            content.mPurchased = cursor.getInt(indexPurchased);
        if (indexNotesCount >= 0)
            content.mNotesCount=cursor.getLong(indexNotesCount);

        return content;
    }
}
