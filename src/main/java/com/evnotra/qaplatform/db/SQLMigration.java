/*
 * Copies content status and starred flags, text notes and audio notes from one SQLite database
 * into another, on behalf of a subclass that implements migrateSensitiveData. Each protected
 * helper reads source rows into table objects through a QueryBuilder query and a raw cursor, then
 * writes to the target with ContentValues updates or inserts. mIsTempMigration chooses how notes
 * and audio notes are read and linked: either joined to the source's own content table, or matched
 * by volume id and item number against the target's content rows.
 * createTempDatabaseWithKnownSchema builds an in-memory database from a bundled SQL script.
 * Exceptions are printed rather than thrown, so callers are not told about a failure.
 */
package com.evnotra.qaplatform.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.db.table.NotesCompositeTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

public abstract class SQLMigration {
    protected static String TAG = SQLMigration.class.getSimpleName();

    /**
     * This is a boxed flag that migrateNotes and migrateAudioNotes unbox, so it must be non-null
     * before either runs; true selects the joined-source path.
     */
    protected Boolean mIsTempMigration;
    /**
     * Used to open the schema asset, so it must be set before createTempDatabaseWithKnownSchema is
     * called.
     */
    protected Context mContext;
    
    /**
     * Subclasses carry data from tempFrom into to and decide which database to return and how the
     * observer is used.
     */
    public abstract SQLiteDatabase migrateSensitiveData(final SQLiteDatabase tempFrom, final SQLiteDatabase to,
            final Observer observer);

    protected SQLiteDatabase createTempDatabaseWithKnownSchema() {
        // Passing null to SQLiteDatabase.create opens a database held only in memory, which is
        // lost when it is closed.
        SQLiteDatabase result = SQLiteDatabase.create(null);

        if (result != null) {

            try {
                InputStream is = mContext.getAssets().open("migration_schema.sql");
                String sql = Utils.convertStreamToString(is);
                if (sql != null) {
                    // The script is split into single statements because execSQL runs one
                    // statement per call.
                    List<String> cmds = Utils.splitSqlScript(sql, ';');
                    for (String cmd : cmds) {
                        // Skips blank pieces, such as the text after the final semicolon.
                        if (cmd.trim().length() > 0) {
                            result.execSQL(cmd);
                        }
                    }
                }
            } catch (IOException ex) {
                // A read failure is only printed, and the in-memory database is still returned,
                // possibly without its schema.
                ex.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Copies status and starred flags from source content rows to target rows with the same volume
     * id and item number, and inserts the rows the target lacks.
     */
    protected void migrateContentFlags(final SQLiteDatabase from, final SQLiteDatabase to) {

        Cursor dataFrom = null;

        try {

            // We migrate only Starred and Status flags

            String queryFrom = new QueryBuilder().select(ContentCompositeTable.C_STATUS + "," + ContentCompositeTable.C_STARRED + "," + ContentCompositeTable.C_VOLUME_ID + ","
                            + ContentCompositeTable.C_ITEM_NUM).from(ContentCompositeTable.TABLE_NAME)
                    .where(ContentCompositeTable.C_STARRED + "!=0").or(ContentCompositeTable.C_STATUS + "!=0").result();

            // The query ends with " where C_STARRED!=0  or (C_STATUS!=0) ", so a source row with
            // both flags at zero is never read and never clears a flag in the target.
            dataFrom = from.rawQuery(queryFrom, null);

            if (dataFrom != null) {

                List<ContentCompositeTable> fromList = ContentCompositeTable.initialize(dataFrom);

                Cursor dataTo = null;

                try {

                    // Now for each item in "dataTo" try to find in the "dataFrom" result set the corresponding item
                    // and transfer the Status and Starred flag

                    String queryTo = new QueryBuilder().select(ContentCompositeTable.C_STATUS + "," + ContentCompositeTable.C_STARRED + "," + ContentCompositeTable.C_VOLUME_ID
                            + "," + ContentCompositeTable.C_ITEM_NUM).from(ContentCompositeTable.TABLE_NAME).result();

                    // Reads every target content row, with no filter, so that existing rows can be
                    // found by key.
                    dataTo = to.rawQuery(queryTo, null);

                    if (dataTo != null) {
                        // Populate to map, to be used for quick search on volume_id:item_num keys
                        List<ContentCompositeTable> toList = ContentCompositeTable.initialize(dataTo);

                        Map<String, ContentCompositeTable> toMap = new HashMap<String, ContentCompositeTable>(toList.size());
                        for (ContentCompositeTable table : toList) {
                            // The key joins both ids, so volume 3, item 17 gives "3:17" and one
                            // lookup covers the pair; if two rows share a key, the last one read
                            // stays in the map.
                            toMap.put(String.format("%d:%d", table.mVolumeId, table.mItemNum), table);
                        }

                        // Loop through from table entries; keys found in to map are updated, the rest inserted
                        for (ContentCompositeTable fromIt : fromList) {
                            String key = String.format("%d:%d", fromIt.mVolumeId, fromIt.mItemNum);

                            if (toMap.containsKey(key)) {
                                // Check that there's a real difference
                                ContentCompositeTable it = toMap.get(key);
                                // Rows whose flags already match are skipped, which avoids
                                // needless writes.
                                if (it.mStarred == fromIt.mStarred && it.mStatus == fromIt.mStatus) {
                                    continue;
                                }

                                ContentValues cv = new ContentValues();

                                cv.put(ContentCompositeTable.C_STATUS, fromIt.mStatus);
                                cv.put(ContentCompositeTable.C_STARRED, fromIt.mStarred);

                                // The filter binds both ids as arguments, so every target row with
                                // that pair is changed, not only the one held in the map.
                                to.update(ContentCompositeTable.TABLE_NAME, cv,
                                        ContentCompositeTable.C_VOLUME_ID + "=? and " + ContentCompositeTable.C_ITEM_NUM + "=?",
                                        new String[] { String.valueOf(fromIt.mVolumeId), String.valueOf(fromIt.mItemNum) });
                            } else {
                                // entry was not found in "to" table, so insert a new entry
                                ContentValues cv = new ContentValues();

                                cv.put(ContentCompositeTable.C_STATUS, fromIt.mStatus);
                                cv.put(ContentCompositeTable.C_STARRED, fromIt.mStarred);
                                cv.put(ContentCompositeTable.C_VOLUME_ID, fromIt.mVolumeId);
                                cv.put(ContentCompositeTable.C_ITEM_NUM, fromIt.mItemNum);

                                // Only four columns are given, so any other column takes the
                                // table's default.
                                to.insert(ContentCompositeTable.TABLE_NAME, null, cv);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // None of these writes is in a transaction, so updates and inserts made before
                    // an exception remain in the target.
                    ex.printStackTrace();
                } finally {
                    if (dataTo != null) {
                        dataTo.close();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dataFrom != null) {
                dataFrom.close();
            }
        }
    }

    /**
     * Copies note rows into the target, giving each note a content id that points at a content row
     * of the target database.
     */
    protected void migrateNotes(final SQLiteDatabase from, final SQLiteDatabase to) {

        Cursor dataFrom = null;
        Cursor dataTo = null;
        try {

            String queryFrom;
            // For each note, the join looks up the volume id and item number of its content row in
            // the source; a note whose content_id has no row there is not returned.
            if (mIsTempMigration) {
                // Perform JOIN operation, so we can link notes to the new content table
                queryFrom = new QueryBuilder().select("content_id, note, created_at, updated_at, c.volume_id as volume_id, c.item_num as item_num").from(NotesCompositeTable.TABLE_NAME+" as n")
                        .join(ContentCompositeTable.TABLE_NAME+" as c").where("c.id=n.content_id").result();
            } else {
                // Rows read whole must already hold volume id and item number, since the linking
                // below matches on them.
                queryFrom = new QueryBuilder().select("*").from(NotesCompositeTable.TABLE_NAME).result();
            }

            dataFrom = from.rawQuery(queryFrom, null);

            if (dataFrom != null) {
                List<NotesCompositeTable> fromList = null;
                try {
                    fromList = NotesCompositeTable.initialize(dataFrom);

                    // No transaction begins when there are no notes, and the finally block tests
                    // the same condition, so begin and end always come in pairs.
                    if(fromList.size() > 0) {
                        to.beginTransaction();

                        if(mIsTempMigration) {
                            for (NotesCompositeTable notes : fromList) {
                                ContentValues cv = new ContentValues();

                                cv.put(NotesCompositeTable.C_CONTENT_VOLUME_ID, notes.mContentVolumeId);
                                cv.put(NotesCompositeTable.C_CONTENT_ITEM_NUM, notes.mContentItemNum);
                                cv.put(NotesCompositeTable.C_CONTENT_ID, notes.mContentId);
                                cv.put(NotesCompositeTable.C_NOTE, notes.mNote);
                                cv.put(NotesCompositeTable.C_CREATED_AT, notes.mCreatedAt);
                                cv.put(NotesCompositeTable.C_UPDATED_AT, notes.mUpdatedAt);

                                // On this path, the source content id is kept as well as the
                                // volume id and item number.
                                to.insert(NotesCompositeTable.TABLE_NAME, null, cv);
                            }
                        } else {
                            // Read volumeId/itemNum content table data
                            String queryTo = new QueryBuilder().select(ContentCompositeTable.C_ID+","+ContentCompositeTable.C_VOLUME_ID+","+ContentCompositeTable.C_ITEM_NUM)
                                    .from(ContentCompositeTable.TABLE_NAME).result();
                            // Reads the target's content ids so that the notes can be relinked to
                            // them.
                            dataTo = to.rawQuery(queryTo, null);

                            if(dataTo != null) {
                                List<ContentCompositeTable> toList = ContentCompositeTable.initialize(dataTo);

                                if (toList.size() > 0) {
                                    for (ContentCompositeTable content : toList) {
                                        for (NotesCompositeTable notes : fromList) {
                                            // Do a bit of linking, from "id" found in Content table to "content_id" from Notes
                                            // table

                                            if (notes.mContentVolumeId == content.mVolumeId
                                                    && notes.mContentItemNum == content.mItemNum) {
                                                ContentValues cv = new ContentValues();

                                                cv.put(NotesCompositeTable.C_CONTENT_ID, content.mId);
                                                cv.put(NotesCompositeTable.C_NOTE, notes.mNote);
                                                cv.put(NotesCompositeTable.C_CREATED_AT, notes.mCreatedAt);
                                                cv.put(NotesCompositeTable.C_UPDATED_AT, notes.mUpdatedAt);

                                                to.insert(NotesCompositeTable.TABLE_NAME, null, cv);
                                                break;
                                            }

                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when all inserts finish without an exception; otherwise
                        // endTransaction rolls every insert back.
                        to.setTransactionSuccessful();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Only a transaction begun above is ended.
                    if (fromList != null && fromList.size() > 0) {
                        to.endTransaction();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dataFrom != null) {
                dataFrom.close();
            }

            // dataTo is opened only on the non-temp path, so it may still be null here.
            if (dataTo != null) {
                dataTo.close();
            }
        }
    }

    /**
     * Follows the same flow as migrateNotes, but for audio notes, carrying the audio and duration
     * columns in place of note text and update time.
     */
    protected void migrateAudioNotes(final SQLiteDatabase from, final SQLiteDatabase to) {

        Cursor dataFrom = null;
        Cursor dataTo = null;
        try {

            String queryFrom;
            // The join returns each audio note together with the volume id and item number of its
            // source content row; audio notes without a matching content row are left out.
            if (mIsTempMigration) {
                // Perform JOIN operation, so we can link audio notes to the new content table
                queryFrom = new QueryBuilder().select("content_id, audio, created_at, duration, c.volume_id as volume_id, c.item_num as item_num").from(AudioNotesCompositeTable.TABLE_NAME+" as n")
                        .join(ContentCompositeTable.TABLE_NAME+" as c").where("c.id=n.content_id").result();
            } else{
                queryFrom = new QueryBuilder().select("*").from(AudioNotesCompositeTable.TABLE_NAME).result();
            }

            dataFrom = from.rawQuery(queryFrom, null);

            if (dataFrom != null) {
                List<AudioNotesCompositeTable> fromList = null;
                try {
                    fromList = AudioNotesCompositeTable.initialize(dataFrom);

                    // As in migrateNotes, this condition matches the one in the finally block, so
                    // the transaction is begun and ended in pairs.
                    if(fromList.size() > 0) {
                        to.beginTransaction();

                        if(mIsTempMigration) {
                            for (AudioNotesCompositeTable audio : fromList) {
                                ContentValues cv = new ContentValues();

                                cv.put(AudioNotesCompositeTable.C_CONTENT_VOLUME_ID, audio.mContentVolumeId);
                                cv.put(AudioNotesCompositeTable.C_CONTENT_ITEM_NUM, audio.mContentItemNum);
                                cv.put(AudioNotesCompositeTable.C_CONTENT_ID, audio.mContentId);
                                cv.put(AudioNotesCompositeTable.C_AUDIO, audio.mAudio);
                                cv.put(AudioNotesCompositeTable.C_CREATED_AT, audio.mCreatedAt);
                                cv.put(AudioNotesCompositeTable.C_DURATION, audio.mDuration);

                                // On this path, the source content id is kept next to the volume
                                // id and item number.
                                to.insert(AudioNotesCompositeTable.TABLE_NAME, null, cv);
                            }
                        } else {
                            // Read volumeId/itemNum content table data
                            String queryTo = new QueryBuilder().select(ContentCompositeTable.C_ID+","+ContentCompositeTable.C_VOLUME_ID+","+ContentCompositeTable.C_ITEM_NUM)
                                    .from(ContentCompositeTable.TABLE_NAME).result();
                            // Reads the target's content ids, which are used to relink the audio
                            // notes.
                            dataTo = to.rawQuery(queryTo, null);

                            if(dataTo != null) {
                                List<ContentCompositeTable> toList = ContentCompositeTable.initialize(dataTo);

                                if (toList.size() > 0) {
                                    for (ContentCompositeTable content : toList) {
                                        for (AudioNotesCompositeTable audio : fromList) {
                                            // Do a bit of linking, from "id" found in Content table to "content_id" from Audio Notes
                                            // table

                                            if (audio.mContentVolumeId == content.mVolumeId
                                                    && audio.mContentItemNum == content.mItemNum) {
                                                ContentValues cv = new ContentValues();

                                                cv.put(AudioNotesCompositeTable.C_CONTENT_ID, content.mId);
                                                cv.put(AudioNotesCompositeTable.C_AUDIO, audio.mAudio);
                                                cv.put(AudioNotesCompositeTable.C_CREATED_AT, audio.mCreatedAt);
                                                cv.put(AudioNotesCompositeTable.C_DURATION, audio.mDuration);

                                                to.insert(AudioNotesCompositeTable.TABLE_NAME, null, cv);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Marks the inserts for commit; if an exception skips this line,
                        // endTransaction rolls them back.
                        to.setTransactionSuccessful();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Only a transaction begun above is ended.
                    if (fromList != null && fromList.size() > 0) {
                        to.endTransaction();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dataFrom != null) {
                dataFrom.close();
            }

            if (dataTo != null) {
                // dataTo is set only on the non-temp path, so the null check is needed.
                dataTo.close();
            }
        }
    }
}
