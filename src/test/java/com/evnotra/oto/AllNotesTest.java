/*
 * Robolectric tests for the screen that lists the notes of every volume. They cover its text and
 * audio tabs, the clear action on each tab, behaviour after rotation and during a reload, and how
 * the list adapter recycles rows. Notes are written through the storage classes, and each test
 * then polls with waitFor until database counts or list counts reach the expected values. rows and
 * row flatten list rows into "title|number" strings. Dialog confirmation, broadcast capture and
 * view-detach checks come from the audio notes tests.
 */
package com.evnotra.oto;

import static com.evnotra.oto.AudioNotesTest.broadcasts;
import static com.evnotra.oto.AudioNotesTest.confirm;
import static com.evnotra.oto.AudioNotesTest.crashesAfterItsViewGoes;
import static com.evnotra.oto.TextNotesTest.note;
import static com.evnotra.oto.ViewerTestSupport.queryInt;
import static com.evnotra.oto.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnotra.qaplatform.AllContentNotesActivity;
import com.evnotra.qaplatform.AllContentNotesTextActivity;
import com.evnotra.qaplatform.adapters.AllContentNotesListAdapter;
import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;
import com.evnotra.qaplatform.db.table.NotesCompositeTable;
import com.evnotra.qaplatform.fragment.AllContentNotesAudioListFragment;
import com.evnotra.qaplatform.fragment.AllContentNotesTextListFragment;
import com.evnotra.qaplatform.logic.AudioNotesStorage;
import com.evnotra.qaplatform.logic.NotesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AllNotesTest {

    /**
     * Returns the view of the first attached fragment of that class, or null when there is no such
     * fragment.
     */
    private static View page(AllContentNotesActivity notes, Class<?> fragmentClass) {
        for (Fragment f : notes.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    /** Each row as "title|position" (headers: volume title and empty count). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView without a convertView inflates a fresh row each time, so rows can be read
            // without the list being laid out.
            rows.add(row(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String row(View row) {
        TextView title = (TextView) row.findViewById(R.id.title);
        // The number comes from the count view when the row has one, otherwise from the position
        // view.
        TextView number = (TextView) row.findViewById(row.findViewById(R.id.count) != null ? R.id.count : R.id.position);
        // Audio rows have no title view, so they print as "audio".
        return (title != null ? title.getText() : "audio") + "|" + number.getText();
    }

    // From the drawer, all notes lists text and audio notes under their volume titles,
    // numbered across volumes; a text note opens for editing; clear empties a whole tab.
    @Test
    public void listsNotesOfAllVolumesEditsTextAndClearsTabs() throws Exception {
        // Each pair is {contentId, kind}, where kind 0 adds a text note and kind 1 an audio note;
        // the order of additions matters for the ordering checks below.
        long[][] notes = {{1, 0}, {7, 0}, {4, 0}, {2, 1}, {6, 1}, {3, 1}};
        for (final long[] n : notes) {
            if (n[1] == 0) {
                NotesStorage.setTextNote(n[0], "note " + n[0], null);
            } else {
                AudioNotesStorage.addAudioNote(n[0], new byte[50], 1, null);
            }
            // Waits until this content id's note is stored, then pauses briefly, so the notes are
            // added one after another in array order.
            waitFor(() -> queryInt("select count(*) from (select content_id from notes union all "
                    + "select content_id from audio_notes) where content_id=?", "" + n[0]) == 1);
            Thread.sleep(5);
        }

        VolumesWithDrawerActivity launcher = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        // Drawer position 1 is the all-notes entry, as the drawer test in AppStartTest confirms.
        drawer.performItemClick(null, 1, 1);
        final AllContentNotesActivity all = Robolectric.buildActivity(AllContentNotesActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Five rows are expected: two volume headers and three text notes. Audio notes stay in the
        // other tab.
        waitFor(() -> ((ListView) page(all, AllContentNotesTextListFragment.class).findViewById(R.id.notes_list)).getCount() == 5);
        ListView texts = (ListView) page(all, AllContentNotesTextListFragment.class).findViewById(R.id.notes_list);
        // Numbers run across volumes (1, 2, 3) while headers have an empty count. Within one
        // volume, the later note 4 is listed before note 1.
        assertEquals("[Clinical Otology|, note 7|1, Basic Otology|, note 4|2, note 1|3]", rows(texts).toString());

        // Position 3 is "note 4|2", so the editor opens for content id 4.
        texts.performItemClick(null, 3, 0);
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals(AllContentNotesTextActivity.class.getName(), open.getComponent().getClassName());
        AllContentNotesTextActivity edit = Robolectric.buildActivity(AllContentNotesTextActivity.class, open).setup().get();
        assertEquals("Notes on Question 4", edit.getTitle().toString());
        final EditText editor = (EditText) edit.findViewById(R.id.text);
        // Waits for the text watcher as well as the loaded text, so the append below happens only
        // once the editor is listening.
        waitFor(() -> "note 4".equals(editor.getText().toString()) && !shadowOf(editor).getWatchers().isEmpty());
        editor.append(", edited");
        waitFor(() -> "note 4, edited".equals(note(4)));

        final TabHost tabs = (TabHost) all.findViewById(R.id.tabs_more_info);
        // Tab 1 is the audio list, and its fragment is looked up only after the tab is selected.
        tabs.setCurrentTab(1);
        final ListView audios = (ListView) page(all, AllContentNotesAudioListFragment.class).findViewById(R.id.notes_list);
        waitFor(() -> audios.getCount() == 5);
        assertEquals("[Clinical Otology|, audio|1, Basic Otology|, audio|2, audio|3]", rows(audios).toString());
        // Clear acts on the current tab: only audio notes go here, and the three text notes
        // remain, as checked below.
        shadowOf(all).clickMenuItem(R.id.action_clear);
        confirm("Delete all audio notes?");
        waitFor(() -> queryInt("select count(*) from audio_notes") == 0 && audios.getCount() == 0);
        // contentId:id in list order; audio ids follow the order the notes were added
        assertEquals("[6:2, 3:3, 2:1]", broadcasts("com.evnotra.qaplatform.AUDIO_NOTE_DELETED").toString());
        // The three text notes are still present.
        assertEquals(3, queryInt("select count(*) from notes"));

        tabs.setCurrentTab(0);
        shadowOf(all).clickMenuItem(R.id.action_clear);
        confirm("Delete all text notes?");
        waitFor(() -> queryInt("select count(*) from notes") == 0 && texts.getCount() == 0);
        // The empty-state text becomes visible once the list is empty.
        assertEquals(View.VISIBLE, page(all, AllContentNotesTextListFragment.class).findViewById(R.id.no_data_text).getVisibility());
        // One TEXT_NOTE_DELETED broadcast is sent per deleted note.
        assertEquals(3, broadcasts("com.evnotra.qaplatform.TEXT_NOTE_DELETED").size());
    }

    // After a rotation, clear still empties the text tab; a tap while a resume's reload is still
    // being built plays the row shown; a note playing while the page's view goes crashes nothing.
    @Test
    public void pagesWorkAfterRotationDuringReloadAndWithoutTheirView() throws Exception {
        NotesStorage.setTextNote(1, "note 1", null);
        AudioNotesStorage.addAudioNote(2, new byte[50], 1, null);
        waitFor(() -> queryInt("select (select count(*) from notes) + (select count(*) from audio_notes)") == 2);
        ActivityController<AllContentNotesActivity> controller = Robolectric.buildActivity(AllContentNotesActivity.class).setup();
        // recreate stands in for a rotation: the activity and its fragments are rebuilt, so the
        // lookups below reach the new ones.
        controller.recreate();
        final AllContentNotesActivity all = controller.get();
        // Two rows are expected: a volume header and the single text note.
        waitFor(() -> ((ListView) page(all, AllContentNotesTextListFragment.class).findViewById(R.id.notes_list)).getCount() == 2);
        shadowOf(all).clickMenuItem(R.id.action_clear);
        confirm("Delete all text notes?");
        waitFor(() -> queryInt("select count(*) from notes") == 0);

        ((TabHost) all.findViewById(R.id.tabs_more_info)).setCurrentTab(1);
        final ListView audios = (ListView) page(all, AllContentNotesAudioListFragment.class).findViewById(R.id.notes_list);
        waitFor(() -> audios.getCount() == 2);
        // pause followed by resume starts the reloads that the tap below overlaps.
        controller.pause().resume();
        // the reloads start on the main thread, then are built in the background but not handed over
        Thread.sleep(300);
        // Runs the main-thread work queued so far, then sleeps while the background build runs,
        // before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        // Position 1 is the audio note under its header. The item read back from the adapter must
        // be the one now marked Playing.
        audios.performItemClick(null, 1, 0);
        assertEquals(AudioNotesCompositeTable.Status.Playing, ((AudioNotesCompositeTable) audios.getAdapter().getItem(1)).mStatus);
        // Detaching the audio page while its note plays must raise no uncaught exception.
        assertEquals("[]", crashesAfterItsViewGoes(all, AllContentNotesAudioListFragment.class).toString());
    }

    // A row recycled between an audio and a text note is inflated again for its kind.
    @Test
    public void recycledRowsFollowTheirKind() {
        // Item 0 is an audio note numbered 1, and item 1 is a text note numbered 2.
        AllContentNotesListAdapter adapter = new AllContentNotesListAdapter(RuntimeEnvironment.getApplication());
        adapter.addItem(new AudioNotesCompositeTable(), 1);
        NotesCompositeTable text = new NotesCompositeTable();
        text.mNote = "Malleus";
        adapter.addItem(text, 2);
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // The row built for the audio note is passed in as convertView for the text note, and then
        // the text row is passed back for the audio note. Each call must return views of its own
        // kind.
        View recycled = adapter.getView(1, adapter.getView(0, null, parent), parent);
        assertEquals("Malleus|2", row(recycled));
        assertEquals("audio|1", row(adapter.getView(0, recycled, parent)));
    }
}
