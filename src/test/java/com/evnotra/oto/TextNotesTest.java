/*
 * Checks the text notes kept per question through the app's database and broadcasts. A test opens
 * the viewer from the shared support helpers, finds the notes count button in the action bar and
 * builds the notes screen from the intent that the click recorded. It then types into the editor
 * and polls the notes table until the row matches. Broadcasts are read after the notes screen is
 * paused. The count is checked by opening a fresh viewer, because a new viewer reads the count
 * again.
 */
package com.evnotra.oto;

import static com.evnotra.oto.ViewerTestSupport.openVolume;
import static com.evnotra.oto.ViewerTestSupport.queryInt;
import static com.evnotra.oto.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnotra.qaplatform.AllContentNotesTextActivity;
import com.evnotra.qaplatform.ContentNotesActivity;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.fragment.ContentNotesTextFragment;
import com.evnotra.qaplatform.logic.NotesStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextNotesTest {

    /** The notes action of the viewer's action bar: the count button. */
    static TextView notesButton(Activity activity) throws Exception {
        // A one-element array lets the lambda store the view it finds, since a lambda can only
        // capture effectively final locals.
        final TextView[] found = new TextView[1];
        waitFor(() -> (found[0] = find(activity.getWindow().getDecorView())) != null);
        return found[0];
    }

    /**
     * Searches depth-first and returns the first match. A match is a plain TextView whose parent
     * is an ActionMenuView; ActionMenuItemView is excluded even though it is also a TextView, so
     * only a custom action view qualifies.
     */
    private static TextView find(View view) {
        if (view instanceof TextView && !(view instanceof ActionMenuItemView) && view.getParent() instanceof ActionMenuView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String note(long contentId) {
        // Returns the first note row for the id, or null when the question has none. The id is
        // passed as a bound string argument, so a value of 2 is sent as "2".
        android.database.Cursor c = QAPlatformApp.getApp().databaseHelper.getReadableDatabase()
                .rawQuery("select note from notes where content_id=?", new String[]{"" + contentId});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest recorded broadcast; if none was sent, size() - 1 is -1 and get throws.
        return sent.get(sent.size() - 1);
    }

    // From a question's notes action, typing stores one note row for the question and the
    // action's count follows; clear asks first, then empties it; each change is broadcast.
    @Test
    public void typingStoresOneNoteAndClearAsksThenEmpties() throws Exception {
        ContentDetailActivity viewer = openVolume(1, 1);
        TextView button = notesButton(viewer);
        // With no note stored, the count button shows empty text rather than "0".
        assertEquals("", button.getText().toString());
        button.performClick();
        // Robolectric only records the started intent, so the notes screen is built from that
        // intent by hand.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        ActivityController<ContentNotesActivity> controller = Robolectric.buildActivity(ContentNotesActivity.class, intent).setup();
        ContentNotesActivity notes = controller.get();
        assertEquals("Notes on Question 2", notes.getSupportActionBar().getTitle().toString());

        final EditText editor = (EditText) notes.findViewById(R.id.text);
        // Typing before the editor has a TextWatcher attached would go unobserved, so the test
        // waits for one first.
        waitFor(() -> !shadowOf(editor).getWatchers().isEmpty());
        editor.setText("Stapes");
        waitFor(() -> "Stapes".equals(note(2)));
        editor.append(" footplate");
        waitFor(() -> "Stapes footplate".equals(note(2)));
        // The two edits leave a single row for question 2, so the append updated the stored note
        // instead of adding a second one.
        assertEquals(1, queryInt("select count(*) from notes where content_id=2"));

        controller.pause();
        Intent added = lastBroadcast();
        assertEquals("com.evnotra.qaplatform.TEXT_NOTE_ADDED", added.getAction());
        assertEquals(2L, added.getLongExtra("contentId", -1));
        assertEquals("Stapes footplate", added.getStringExtra("text"));
        assertEquals(queryInt("select id from notes where content_id=2"), added.getLongExtra("id", -1));
        // A freshly opened viewer shows the count 1 for the note that now exists.
        final TextView counted = notesButton(openVolume(1, 1));
        waitFor(() -> "1".contentEquals(counted.getText()));

        // The screen is resumed again so that the menu click and the dialog go to an active
        // activity.
        controller.resume();
        shadowOf(notes).clickMenuItem(R.id.action_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete all text notes?", shadowOf(dialog).getMessage().toString());
        // While the confirmation dialog is open, the row is still present; the delete only happens
        // on the positive button.
        assertEquals(1, queryInt("select count(*) from notes"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> queryInt("select count(*) from notes") == 0);
        assertEquals("", editor.getText().toString());

        controller.pause();
        Intent deleted = lastBroadcast();
        assertEquals("com.evnotra.qaplatform.TEXT_NOTE_DELETED", deleted.getAction());
        // The delete broadcast carries no text extra.
        assertNull(deleted.getStringExtra("text"));
        final TextView cleared = notesButton(openVolume(1, 1));
        waitFor(() -> "".contentEquals(cleared.getText()));
    }

    // Switched to a question without a note, the editor empties; typing then stores only what was
    // typed, under that question.
    @Test
    public void switchingToAQuestionWithoutANoteEmptiesTheEditor() throws Exception {
        // Seeds a note for question 4 directly through storage, then waits until the row can be
        // read back.
        NotesStorage.setTextNote(4, "note 4", null);
        waitFor(() -> "note 4".equals(note(4)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllContentNotesTextActivity.class)
                .putExtra(AllContentNotesTextActivity.EXTRA_CONTENT_ID, 4L);
        AllContentNotesTextActivity edit = Robolectric.buildActivity(AllContentNotesTextActivity.class, intent).setup().get();
        final EditText editor = (EditText) edit.findViewById(R.id.text);
        waitFor(() -> "note 4".equals(editor.getText().toString()));

        ((ContentNotesTextFragment) edit.getSupportFragmentManager().findFragmentById(R.id.fgt_text)).setContentId(5);
        waitFor(() -> "".equals(editor.getText().toString()));
        editor.append("Incus");
        waitFor(() -> "Incus".equals(note(5)));
        // Question 4 keeps its note, so typing after the switch was stored only under question 5.
        assertEquals("note 4", note(4));
    }
}
