/*
 * Maps rows of an audio_notes query onto plain objects that also carry in-memory recording and
 * playback state. initialize walks a cursor forward from its current position and builds one
 * object per row. It fills only the columns the cursor actually has. createForRecording instead
 * builds a fresh, unsaved object for a recording that is starting. Queries must name their columns
 * as in the constants below for initialize to pick them up.
 */
package com.evnotra.qaplatform.db.table;

import android.database.Cursor;

import java.util.ArrayList;

public class AudioNotesCompositeTable {
    public static       String TABLE_NAME              = "audio_notes";
    public static       String C_ID                   = "id";
    public static       String C_CONTENT_ID           = "content_id";
    public static       String C_AUDIO                = "audio";
    public static       String C_CREATED_AT           = "created_at";
    public static       String C_DURATION             = "duration";

    /**
     * These are the same names ContentCompositeTable reads for item number and volume id. The two
     * fields below are filled only when the query also returns those columns.
     */
    public static       String C_CONTENT_ITEM_NUM     = "item_num";
    public static       String C_CONTENT_VOLUME_ID    = "volume_id";




    /**
     * initialize reads mAudio from the cursor. It never reads mStatus or mDurationPlaying, so
     * every loaded object starts Idle with -1 here.
     */
    public byte[] mAudio;
    public Status mStatus = Status.Idle;
    public long   mDurationPlaying = -1;

    public enum Status {
        Idle, Recording, Playing
    }

    public long mId            = -1;
    public long mContentId     = -1;
    public long mCreatedAt     = -1;
    public long mDuration      = -1;
    public long mContentItemNum = -1;
    public long mContentVolumeId = -1;


    /**
     * Sets only the creation time, in current epoch milliseconds, and the Recording status. mId
     * stays -1 and mAudio stays null until set elsewhere.
     */
    public static AudioNotesCompositeTable createForRecording() {
        AudioNotesCompositeTable audioNotesComposite = new AudioNotesCompositeTable();
        audioNotesComposite.mCreatedAt = System.currentTimeMillis();
        audioNotesComposite.mStatus = Status.Recording;
        return audioNotesComposite;
    }

    static
    public ArrayList<AudioNotesCompositeTable> initialize(Cursor cursor) {
        if (cursor != null) {
            ArrayList<AudioNotesCompositeTable> audios = new ArrayList<>(cursor.getCount());

            // getColumnIndex gives -1 for a column the cursor lacks. Indexes are looked up once,
            // before the loop. Each guarded read below leaves its field at the -1 or null default
            // instead of failing.
            final int indexId   = cursor.getColumnIndex(C_ID);
            final int indexContentId = cursor.getColumnIndex(C_CONTENT_ID);
            final int indexAudio = cursor.getColumnIndex(C_AUDIO);
            final int indexCreatedAt = cursor.getColumnIndex(C_CREATED_AT);

            final int indexDuration = cursor.getColumnIndex(C_DURATION);

            final int indexContentItemNum = cursor.getColumnIndex(C_CONTENT_ITEM_NUM);
            final int indexContentVolumeId = cursor.getColumnIndex(C_CONTENT_VOLUME_ID);

            while (cursor.moveToNext()) {
                AudioNotesCompositeTable audio = new AudioNotesCompositeTable();

                if (indexId >= 0)
                    audio.mId = cursor.getLong(indexId);
                if (indexContentId >= 0)
                    audio.mContentId = cursor.getLong(indexContentId);
                if (indexAudio >= 0)
                    audio.mAudio = cursor.getBlob(indexAudio);
                if (indexCreatedAt >= 0)
                    audio.mCreatedAt = cursor.getLong(indexCreatedAt);
                if (indexDuration >= 0)
                    audio.mDuration = cursor.getLong(indexDuration);

                if (indexContentItemNum >= 0)
                    audio.mContentItemNum = cursor.getLong(indexContentItemNum);
                if (indexContentVolumeId >= 0)
                    audio.mContentVolumeId = cursor.getLong(indexContentVolumeId);

                audios.add(audio);
            }
            return audios;
        } else throw new IllegalArgumentException("Cursor is null");
    }
}
