/*
 * Checks how the content database is first installed and how it is upgraded. Each test closes the
 * app's database helper and deletes the file, then either leaves it absent or writes an older copy
 * built from the bundled asset. The older copy has its version lowered by one and every content id
 * shifted by 100, so any user data that ends up on the bundled ids cannot have been carried across
 * by id alone. Reopening through QAPlatformApp's databaseHelper performs the install or upgrade,
 * and assertions then read that database directly.
 */
package com.evnotra.oto.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import com.evnotra.oto.R;
import com.evnotra.oto.VolumesWithDrawerActivity;
import com.evnotra.qaplatform.QAPlatformApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ContentDatabaseUpgradeTest {
    private Context mContext;
    private File mDbFile;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // This is the file the helper opens, so deleting it here and checking its existence later
        // observes the helper's own storage.
        mDbFile = mContext.getDatabasePath(ContentDatabase.DATABASE_NAME);
        // Start from "not installed yet", whatever the app's start has opened.
        QAPlatformApp.getApp().databaseHelper.close();
        SQLiteDatabase.deleteDatabase(mDbFile);
    }

    /** Installs the bundled content as an older version whose content ids differ from the new ones. */
    private SQLiteDatabase installOldDatabase() throws Exception {
        // The databases directory may not exist before first use.
        mDbFile.getParentFile().mkdirs();
        try (InputStream in = mContext.getAssets().open("databases/" + ContentDatabase.DATABASE_NAME);
             OutputStream out = new FileOutputStream(mDbFile)) {
            byte[] buffer = new byte[8192];
            // Only the n bytes actually read are written, so the last short chunk is not padded;
            // -1 marks the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        SQLiteDatabase old = SQLiteDatabase.openDatabase(mDbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(ContentDatabase.DATABASE_VERSION - 1);
        old.execSQL("update content set id = id + 100");
        // volume 1 item 4 (new id 4), starred volume 1 item 2 (new id 2), answered volume 2 item 2 (new id 7)
        old.execSQL("insert into notes (content_id, note, created_at, updated_at) values (104, 'old note', 11, 12)");
        old.execSQL("update content set starred = 1 where id = 102");
        old.execSQL("update content set status = -1 where id = 107");
        return old;
    }

    /**
     * Returns the first column of the first row as text. The queries fold several fields into one
     * value with count, group_concat or ||, so one string comparison checks them all.
     */
    private static String one(SQLiteDatabase db, String sql) {
        return DatabaseUtils.stringForQuery(db, sql, null);
    }

    @Test
    public void upgradeKeepsNotesAudioNotesAndFlagsOnTheSameQuestions() throws Exception {
        SQLiteDatabase old = installOldDatabase();
        // Old id 106 corresponds to new id 6, where the audio note is expected after the upgrade.
        old.execSQL("insert into audio_notes (content_id, audio, created_at, duration) values (106, x'0102030405', 21, 3000)");
        old.close();

        // Opening the launcher makes the app itself open and upgrade the database. The loop pumps
        // the main looper for up to 10 seconds until both volume rows are shown.
        VolumesWithDrawerActivity activity = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 10000;
        while (list.getChildCount() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getChildCount());

        SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();
        assertEquals(ContentDatabase.DATABASE_VERSION, db.getVersion());
        // The new content replaced the old one: ids are the bundled ones again.
        assertEquals("10", one(db, "select count(*) from content where id between 1 and 10"));
        // The note moved from 104 to 4 with both timestamps unchanged.
        assertEquals("4|old note|11|12", one(db, "select content_id||'|'||note||'|'||created_at||'|'||updated_at from notes"));
        try (Cursor c = db.rawQuery("select content_id, audio, created_at, duration from audio_notes", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(6, c.getLong(0));
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, c.getBlob(1));
            assertEquals(21, c.getLong(2));
            assertEquals(3000, c.getLong(3));
        }
        // The star moved from old id 102 to 2.
        assertEquals("2", one(db, "select group_concat(id) from content where starred = 1"));
        // Only row 7 has a nonzero status, and it keeps the -1 set on old id 107.
        assertEquals("7:-1", one(db, "select group_concat(id||':'||status) from content where status != 0"));
        assertNotNull(one(db, "select question from content where id = 2"));
    }

    @Test
    public void upgradeDropsWhatCannotMoveAndKeepsTheRest() throws Exception {
        SQLiteDatabase old = installOldDatabase();
        // An old install without audio notes: that table's pass fails alone.
        old.execSQL("drop table audio_notes");
        // A question the new content no longer has (volume 2 item 9): its note has nowhere to go.
        old.execSQL("insert into content (id, volume_id, set_num, item_num, status, starred) values (200, 2, 4, 9, 0, 0)");
        // Id 200 has no counterpart in the new content, so its note must vanish while the note on
        // 104 survives.
        old.execSQL("insert into notes (content_id, note, created_at) values (200, 'orphan', 13)");
        old.close();

        // Here the upgrade runs from a direct helper open, with no activity involved.
        SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();
        assertEquals("4:old note", one(db, "select group_concat(content_id||':'||note) from notes"));
        // The audio_notes table exists after the upgrade but is empty, since the old install had
        // none.
        assertEquals("0", one(db, "select count(*) from audio_notes"));
        assertEquals("2", one(db, "select group_concat(id) from content where starred = 1"));
        assertEquals("7", one(db, "select group_concat(id) from content where status = -1"));
    }

    @Test
    public void firstUseCopiesTheBundledDatabaseAndLaterUseKeepsIt() {
        // setUp deleted the file, so this starts with no database at all.
        assertFalse(mDbFile.exists());
        SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();
        assertTrue(mDbFile.exists());
        assertEquals(ContentDatabase.DATABASE_VERSION, db.getVersion());
        // The bundled database holds two volumes and no purchases.
        assertEquals("2", one(db, "select count(*) from volumes"));
        assertEquals("0", one(db, "select count(*) from purchases"));
        db.execSQL("insert into notes (content_id, note, created_at) values (1, 'mine', 1)");
        db.execSQL("update content set starred = 1 where id = 3");

        // Reopened (as on the next start), the installed current database is used as it is.
        QAPlatformApp.getApp().databaseHelper.close();
        db = QAPlatformApp.getApp().databaseHelper.getReadableDatabase();
        assertEquals("mine", one(db, "select note from notes where content_id = 1"));
        assertEquals("3", one(db, "select group_concat(id) from content where starred = 1"));
    }
}
