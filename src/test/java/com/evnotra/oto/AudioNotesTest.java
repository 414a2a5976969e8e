package com.evnotra.oto;

import static com.evnotra.oto.ViewerTestSupport.queryInt;
import static com.evnotra.oto.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnotra.qaplatform.ContentNotesActivity;
import com.evnotra.qaplatform.QAPlatformApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioNotesTest {

    /** A microphone giving 8 kHz 16 bit PCM in real time: a tone, or nothing at all. */
    static void microphone(final boolean silent) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(silent ? 10 : size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                if (silent) {
                    return 0;
                }
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short s = (short) (6000 * Math.sin(sample * 2 * Math.PI * 440 / 8000));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    /** The audio tab of a question's notes. */
    static ContentNotesActivity openAudioTab(long contentId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentNotesActivity.class)
                .putExtra(ContentNotesActivity.EXTRA_CONTENT_ID, contentId);
        ContentNotesActivity notes = Robolectric.buildActivity(ContentNotesActivity.class, intent).setup().get();
        TabHost tabs = (TabHost) notes.findViewById(R.id.tabs_more_info);
        // Robolectric's TabHost keeps tab specs without indicator views: select the tab as a tap does
        tabs.setCurrentTab(1);
        waitFor(() -> list(notes).getAdapter() != null);
        assertEquals(1, tabs.getCurrentTab());
        return notes;
    }

    static ListView list(ContentNotesActivity notes) {
        return (ListView) notes.findViewById(R.id.notes_list);
    }

    static String text(ContentNotesActivity notes, int position, int id) {
        ListView list = list(notes);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static List<String> broadcasts(String action) {
        List<String> ids = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                ids.add(i.getLongExtra("contentId", -1) + ":" + i.getLongExtra("id", -1));
            }
        }
        return ids;
    }

    static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(message.endsWith("notes?") ? shadowOf(dialog).getMessage() : shadowOf(dialog).getTitle()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Add, watch the timer count up to the given second, tap the recording row to stop. */
    static void record(ContentNotesActivity notes, int seconds) throws Exception {
        shadowOf(notes).clickMenuItem(R.id.action_add);
        waitFor(() -> (seconds + "s").equals(text(notes, 0, R.id.remain_duration)));
        assertEquals("Recording…", text(notes, 0, R.id.name));
        list(notes).performItemClick(null, 0, 0);
    }

    static byte[] audio(long id) {
        Cursor c = QAPlatformApp.getApp().databaseHelper.getReadableDatabase()
                .rawQuery("select audio from audio_notes where id=?", new String[]{"" + id});
        try {
            c.moveToFirst();
            return c.getBlob(0);
        } finally {
            c.close();
        }
    }

    // Job 8: record (timer counting up), save on tap, play back decoded, delete one on long
    // press, clear all; each add and delete is broadcast.
    @Test
    public void recordSavePlayDeleteOneAndClearAll() throws Exception {
        microphone(false);
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        ContentNotesActivity notes = openAudioTab(3);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.no_data_text).getVisibility());

        record(notes, 2);
        waitFor(() -> queryInt("select count(*) from audio_notes where content_id=3") == 1
                && broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_ADDED").size() == 1);
        int first = queryInt("select id from audio_notes where content_id=3");
        assertEquals("3:" + first, broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_ADDED").get(0));
        assertEquals(2, queryInt("select duration from audio_notes where id=?", "" + first));
        final byte[] encoded = audio(first);
        // about 2 s of 30 ms frames, 50 bytes each
        assertTrue(encoded.length % 50 == 0 && encoded.length >= 50 * 50);
        waitFor(() -> "Audio note 1".equals(text(notes, 0, R.id.name)));
        assertEquals("2s", text(notes, 0, R.id.duration));

        list(notes).performItemClick(null, 0, 0);
        assertEquals("Playing…", text(notes, 0, R.id.name));
        waitFor(() -> played.size() == encoded.length / 50 * 480);
        byte[] pcm = played.toByteArray();
        int loud = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            loud = Math.max(loud, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        assertTrue("decoded tone, peak " + loud, loud > 3000);

        record(notes, 1);
        waitFor(() -> queryInt("select count(*) from audio_notes where content_id=3") == 2
                && "Audio note 2".equals(text(notes, 0, R.id.name)));
        int second = queryInt("select max(id) from audio_notes");
        assertEquals("Audio note 1", text(notes, 1, R.id.name));

        list(notes).getOnItemLongClickListener().onItemLongClick(list(notes), null, 0, 0);
        confirm("Delete this audio note?");
        waitFor(() -> queryInt("select count(*) from audio_notes") == 1 && list(notes).getCount() == 1);
        assertEquals(first, queryInt("select id from audio_notes"));
        assertEquals("[3:" + second + "]", broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_DELETED").toString());

        shadowOf(notes).clickMenuItem(R.id.action_clear);
        assertEquals(1, queryInt("select count(*) from audio_notes"));
        confirm("Delete all audio notes?");
        waitFor(() -> queryInt("select count(*) from audio_notes") == 0 && list(notes).getCount() == 0);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.no_data_text).getVisibility());
        assertEquals("[3:" + second + ", 3:" + first + "]",
                broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_DELETED").toString());
    }

    // An empty recording (the microphone gave nothing) is not saved and not announced; leaving
    // asks first only while recording.
    @Test
    public void emptyRecordingIsNotSaved() throws Exception {
        microphone(true);
        ContentNotesActivity notes = openAudioTab(3);
        shadowOf(notes).clickMenuItem(R.id.action_add);
        waitFor(() -> "1s".equals(text(notes, 0, R.id.remain_duration)));
        notes.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recording is in progress", String.valueOf(shadowOf(dialog).getTitle()));
        assertFalse(notes.isFinishing());
        dialog.dismiss();

        list(notes).performItemClick(null, 0, 0);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, queryInt("select count(*) from audio_notes"));
        assertTrue(broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_ADDED").isEmpty());
        notes.onBackPressed();
        assertTrue(notes.isFinishing());
    }
}
