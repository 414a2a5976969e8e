/*
 * Robolectric tests for recording, saving, playing and deleting one question's audio notes, plus
 * helpers that the other notes tests reuse. microphone installs a fake AudioRecord source that
 * serves a tone or silence at real-time pace and records which recorders read from it. audioTab
 * opens a question's notes on the audio tab, and record drives one recording through the add menu
 * and a tap on its row. The tests then poll the audio_notes table, the list rows and the captured
 * broadcasts, and measure what ShadowAudioTrack was given to check that the tone survives encoding
 * and decoding.
 */
package com.evnotra.oto;

import static com.evnotra.oto.ViewerTestSupport.queryInt;
import static com.evnotra.oto.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioRecord;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnotra.qaplatform.ContentNotesActivity;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.fragment.ContentNotesAudioListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioNotesTest {

    /** The recorders the microphone has served since it was last set up. */
    static final Set<AudioRecord> served = Collections.synchronizedSet(new LinkedHashSet<>());

    /** A microphone giving 8 kHz 16 bit PCM in real time: a tone, or nothing at all. */
    static void microphone(final boolean silent) {
        // Clearing first means served holds only recorders used after this call.
        served.clear();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The sample index carries across reads, so the sine wave continues without a jump at
            // each buffer boundary.
            int sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                served.add(record);
                try {
                    // At 8 kHz and 16 bits there are 16 bytes per ms, so sleeping size / 16 ms is
                    // real time: a 3200 byte read takes 200 ms. Silence sleeps only 10 ms and
                    // returns no bytes.
                    Thread.sleep(silent ? 10 : size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read reports no data.
                    return 0;
                }
                if (silent) {
                    return 0;
                }
                // The condition i + 1 < offset + size skips a lone final byte, and each sample is
                // stored low byte first.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // A 440 Hz sine at amplitude 6000, well above the 3000 peak that the playback
                    // check requires.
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
        return audioTab(contentId).get();
    }

    static ActivityController<ContentNotesActivity> audioTab(long contentId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentNotesActivity.class)
                .putExtra(ContentNotesActivity.EXTRA_CONTENT_ID, contentId);
        ActivityController<ContentNotesActivity> controller = Robolectric.buildActivity(ContentNotesActivity.class, intent).setup();
        ContentNotesActivity notes = controller.get();
        TabHost tabs = (TabHost) notes.findViewById(R.id.tabs_more_info);
        // Robolectric's TabHost keeps tab specs without indicator views: select the tab as a tap does
        tabs.setCurrentTab(1);
        // The list's adapter is set once the audio page has loaded.
        waitFor(() -> list(notes).getAdapter() != null);
        assertEquals(1, tabs.getCurrentTab());
        return controller;
    }

    static ListView list(ContentNotesActivity notes) {
        return (ListView) notes.findViewById(R.id.notes_list);
    }

    static String text(ContentNotesActivity notes, int position, int id) {
        ListView list = list(notes);
        // Builds a fresh view straight from the adapter, so the text reflects current data even
        // before the list lays out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static List<String> broadcasts(String action) {
        List<String> ids = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                // Each matching broadcast becomes "contentId:id", with -1 for a missing extra,
                // kept in the order sent.
                ids.add(i.getLongExtra("contentId", -1) + ":" + i.getLongExtra("id", -1));
            }
        }
        return ids;
    }

    static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Messages ending in "notes?" belong to the clear-all dialogs and sit in the dialog
        // message; other confirmations are matched against the title.
        assertEquals(message, String.valueOf(message.endsWith("notes?") ? shadowOf(dialog).getMessage() : shadowOf(dialog).getTitle()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Add, watch the timer count up to the given second, tap the recording row to stop. */
    static void record(ContentNotesActivity notes, int seconds) throws Exception {
        shadowOf(notes).clickMenuItem(R.id.action_add);
        // The recording's timer shows in row 0 and counts up, e.g. "1s", then "2s".
        waitFor(() -> (seconds + "s").equals(text(notes, 0, R.id.remain_duration)));
        assertEquals("Recording…", text(notes, 0, R.id.name));
        // Tapping row 0, the recording's row, stops the recording.
        list(notes).performItemClick(null, 0, 0);
    }

    /** Takes the fragment's view away as a replace onto the back stack does; its timers tick on. */
    static List<Throwable> crashesAfterItsViewGoes(FragmentActivity activity, Class<?> fragmentClass) throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread during the wait are collected instead of failing the
        // run, and the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (fragmentClass.isInstance(f)) {
                    // detach with commitNow removes the view at once while the fragment itself
                    // stays attached to the manager.
                    activity.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
                    assertNull(f.getView());
                }
            }
            // 1.5 s lets playback timers fire, then idle runs whatever they posted to the main
            // thread while the view is gone.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    static byte[] audio(long id) {
        Cursor c = QAPlatformApp.getApp().databaseHelper.getReadableDatabase()
                .rawQuery("select audio from audio_notes where id=?", new String[]{"" + id});
        try {
            // The cursor is closed even when no row matches and reading the blob throws.
            c.moveToFirst();
            return c.getBlob(0);
        } finally {
            c.close();
        }
    }

    // Record (timer counting up), save on tap, play back decoded, delete one on long
    // press, clear all; each add and delete is broadcast.
    @Test
    public void recordSavePlayDeleteOneAndClearAll() throws Exception {
        microphone(false);
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every buffer written to an AudioTrack is appended, so played collects the whole decoded
        // output.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        ContentNotesActivity notes = openAudioTab(3);
        // A question with no notes shows its no-data text.
        assertEquals(View.VISIBLE, notes.findViewById(R.id.no_data_text).getVisibility());

        record(notes, 2);
        waitFor(() -> queryInt("select count(*) from audio_notes where content_id=3") == 1
                && broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_ADDED").size() == 1);
        int first = queryInt("select id from audio_notes where content_id=3");
        assertEquals("3:" + first, broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_ADDED").get(0));
        // The stored duration is 2 seconds, the value the timer had reached.
        assertEquals(2, queryInt("select duration from audio_notes where id=?", "" + first));
        final byte[] encoded = audio(first);
        // about 2 s of 30 ms frames, 50 bytes each
        assertTrue(encoded.length % 50 == 0 && encoded.length >= 50 * 50);
        waitFor(() -> "Audio note 1".equals(text(notes, 0, R.id.name)));
        assertEquals("2s", text(notes, 0, R.id.duration));

        list(notes).performItemClick(null, 0, 0);
        assertEquals("Playing…", text(notes, 0, R.id.name));
        // Each 50 byte frame decodes to 480 bytes of PCM, so 100 frames (5000 bytes) must play as
        // 48000 bytes. Reaching that exact size means the whole note was played.
        waitFor(() -> played.size() == encoded.length / 50 * 480);
        byte[] pcm = played.toByteArray();
        int loud = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Rebuilds little-endian 16 bit samples: & 0xff keeps the low byte unsigned and the
            // shifted high byte carries the sign. The loop keeps the largest magnitude.
            loud = Math.max(loud, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // A peak above 3000 shows the amplitude-6000 tone came back rather than silence.
        assertTrue("decoded tone, peak " + loud, loud > 3000);

        record(notes, 1);
        waitFor(() -> queryInt("select count(*) from audio_notes where content_id=3") == 2
                && "Audio note 2".equals(text(notes, 0, R.id.name)));
        int second = queryInt("select max(id) from audio_notes");
        // The newest note is listed first, so the older note moves to row 1.
        assertEquals("Audio note 1", text(notes, 1, R.id.name));

        // The long-click listener is called directly for row 0, the newer note.
        list(notes).getOnItemLongClickListener().onItemLongClick(list(notes), null, 0, 0);
        confirm("Delete this audio note?");
        waitFor(() -> queryInt("select count(*) from audio_notes") == 1 && list(notes).getCount() == 1);
        assertEquals(first, queryInt("select id from audio_notes"));
        // Only the newer note was deleted and announced.
        assertEquals("[3:" + second + "]", broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_DELETED").toString());

        shadowOf(notes).clickMenuItem(R.id.action_clear);
        // Nothing is deleted until the dialog is confirmed.
        assertEquals(1, queryInt("select count(*) from audio_notes"));
        confirm("Delete all audio notes?");
        waitFor(() -> queryInt("select count(*) from audio_notes") == 0 && list(notes).getCount() == 0);
        assertEquals(View.VISIBLE, notes.findViewById(R.id.no_data_text).getVisibility());
        // The clear's broadcast follows the earlier single delete in the captured list.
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
        // The timer keeps counting even though the microphone delivers nothing.
        waitFor(() -> "1s".equals(text(notes, 0, R.id.remain_duration)));
        // Back pressed while recording shows a dialog and does not finish the activity.
        notes.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recording is in progress", String.valueOf(shadowOf(dialog).getTitle()));
        assertFalse(notes.isFinishing());
        dialog.dismiss();

        // The tap stops the empty recording; the sleep and idle give any save time to happen
        // before the test checks that none did.
        list(notes).performItemClick(null, 0, 0);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, queryInt("select count(*) from audio_notes"));
        assertTrue(broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_ADDED").isEmpty());
        // With no recording running, back finishes the activity at once.
        notes.onBackPressed();
        assertTrue(notes.isFinishing());
    }

    // After a rotation on the audio tab, add still records; a stopped recording gives the
    // microphone back; a note playing while the page's view goes away crashes nothing.
    @Test
    public void afterRotationAddRecordsAndPlaybackOutlivesTheView() throws Exception {
        microphone(false);
        ActivityController<ContentNotesActivity> controller = audioTab(3);
        // recreate stands in for a rotation, and the wait below lets the new page reload its list.
        controller.recreate();
        ContentNotesActivity notes = controller.get();
        waitFor(() -> list(notes).getAdapter() != null);
        record(notes, 1);
        waitFor(() -> "Audio note 1".equals(text(notes, 0, R.id.name)));
        // Exactly one recorder read from the fake microphone, and it has been released, leaving it
        // uninitialized.
        assertEquals(1, served.size());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, served.iterator().next().getState());

        list(notes).performItemClick(null, 0, 0);
        assertEquals("Playing…", text(notes, 0, R.id.name));
        // Detaching the page while playback runs must raise no uncaught exception.
        assertEquals("[]", crashesAfterItsViewGoes(notes, ContentNotesAudioListFragment.class).toString());
    }

    // Deleting a note while recording keeps the recording's row on top, so a tap still stops and
    // saves it; leaving right after that tap still announces the saved note.
    @Test
    public void recordingOutlivesADeleteAndLeavingStillAnnouncesIt() throws Exception {
        microphone(false);
        ActivityController<ContentNotesActivity> controller = audioTab(3);
        ContentNotesActivity notes = controller.get();
        record(notes, 1);
        waitFor(() -> "Audio note 1".equals(text(notes, 0, R.id.name)));

        shadowOf(notes).clickMenuItem(R.id.action_add);
        waitFor(() -> "1s".equals(text(notes, 0, R.id.remain_duration)));
        // Row 0 is the running recording, so position 1 is the saved note being deleted.
        list(notes).getOnItemLongClickListener().onItemLongClick(list(notes), null, 1, 0);
        confirm("Delete this audio note?");
        // A count below 2 allows the list to show only the recording's row.
        waitFor(() -> queryInt("select count(*) from audio_notes") == 0 && list(notes).getCount() < 2);
        assertEquals("Recording…", text(notes, 0, R.id.name));

        // The tap stops the recording and the activity is torn down straight after. The save and
        // its broadcast must still arrive, making two AUDIO_NOTE_ADDED broadcasts in all.
        list(notes).performItemClick(null, 0, 0);
        controller.pause().stop().destroy();
        waitFor(() -> queryInt("select count(*) from audio_notes") == 1
                && broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_ADDED").size() == 2);
    }
}
