/*
 * Shows the saved text note for one content row in an editable field and writes every edit
 * straight to the notes table through NotesStorage. The content id comes from the arguments or
 * from setContentId. refreshContent then loads the note in the background and, in onSuccess, fills
 * the editor and attaches a fresh watcher. That watcher saves non-empty text or deletes the row
 * when the field is emptied. The loaded text and the latest edit are kept side by side so that
 * onPause can tell whether anything changed and, if so, broadcast an added or deleted intent
 * carrying the note's id.
 */
package com.evnotra.qaplatform.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.NotesCompositeTable;
import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.logic.NotesStorage;
import com.evnotra.qaplatform.utils.StaticHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import roboguice.util.SafeAsyncTask;

public class ContentNotesTextFragment extends Fragment {

    private static final String ARG_PARAM_CONTENT_ID = "content_id";

    /**
     * -1 means no content has been chosen yet; onViewCreated skips loading while it stays
     * negative.
     */
    private long mContentId = -1;

    /**
     * Row from the last successful query, or null when the content has no note; its id is
     * preferred over mNewID in the broadcast.
     */
    private NotesCompositeTable mNote;
    /**
     * Text shown right after loading; onPause compares it with mNewTextNote to decide whether to
     * broadcast.
     */
    private String mInitialTextNote;
    /**
     * Latest editor text, set to null when the field is emptied.
     */
    private String mNewTextNote;
    /**
     * Id reported by NotesStorage after a save, used in the broadcast only while mNote is null,
     * for example for a note first created in this session.
     */
    private long mNewID = -1;
    /**
     * Watcher attached by the latest load, kept so the next load can detach it.
     */
    private TextWatcher mTextWatcher;

    public static ContentNotesTextFragment newInstance(long contentId) {
        ContentNotesTextFragment fragment = new ContentNotesTextFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARAM_CONTENT_ID, contentId);
        fragment.setArguments(args);
        return fragment;
    }

    public void showKeyboard(boolean show) {
        if (getView() != null) {
            if (show) {
                StaticHelper.showKeyboard(getActivity());
            }
            else {
                StaticHelper.hideKeyboard(getView().findViewById(R.id.text));
            }
        }
    }

    /**
     * Empties the editor and deletes the stored note for mContentId, then calls observer with null
     * arguments once that delete's background task completes. Setting the text to null also fires
     * any attached watcher, which queues its own delete and sets mNewTextNote to null.
     */
    public void clearNotesContent(final Observer observer) {
        EditText editor = (EditText)getView().findViewById(R.id.text);
        if (editor != null) {
            editor.setText(null);
            NotesStorage.deleteTextNote(mContentId, new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    if (observer != null) {
                        observer.update(null, null);
                    }
                }
            });
        }
    }

    public ContentNotesTextFragment() {
    }

    /**
     * Also reloads at once, but only if the view already exists; otherwise onViewCreated loads the
     * new id.
     */
    public void setContentId(long contentId) {
        mContentId = contentId;
        refreshContent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments built by newInstance carry the id here; the bare constructor alone leaves it
        // at -1.
        if (getArguments() != null) {
            mContentId = getArguments().getLong(ARG_PARAM_CONTENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notes_text, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A negative id means none has been set, so there is nothing to query.
        if (mContentId >= 0) {
            refreshContent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // TextUtils.equals treats two nulls as equal, so an untouched note sends nothing. Example:
        // loading "abc" and editing it to "abcd" sends TEXT_NOTE_ADDED with text "abcd"; clearing
        // the field sends TEXT_NOTE_DELETED with null text.
        if (!TextUtils.equals(mInitialTextNote, mNewTextNote)) {
            FlurryLogger.logTakeTextNote();
            Intent intent = new Intent();
            intent.putExtra("contentId", mContentId);
            intent.putExtra("text", mNewTextNote);
            // Uses mNote.mId if a note was loaded, else mNewID from the last save callback, which
            // stays -1 if no save has reported yet.
            intent.putExtra("id", mNote != null ? mNote.mId : mNewID);
            if (TextUtils.isEmpty(mNewTextNote)) {
                intent.setAction("com.evnotra.qaplatform.TEXT_NOTE_DELETED");
            }
            else {
                intent.setAction("com.evnotra.qaplatform.TEXT_NOTE_ADDED");
            }
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Does nothing without a view; the query runs in SafeAsyncTask's call, and the editor is
     * touched only in onSuccess.
     */
    private void refreshContent() {
        if (getView() != null) {
            new SafeAsyncTask<Void>() {

                @Override
                public Void call() throws Exception {
                    Cursor cursor = null;
                    try {
                        // Reads every notes row for this content id; only the first row is used.
                        cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().select("*").from("notes").where("content_id=" + mContentId).result(), null);
                        if (cursor != null) {
                            ArrayList<NotesCompositeTable> notes = NotesCompositeTable.initialize(cursor);
                            // If the query throws, mNote keeps its previous value.
                            mNote = notes.size() > 0 ? notes.get(0) : null;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return null;
                }

                @Override
                public void onSuccess(Void params) {
                    // The view can be destroyed while the query runs.
                    if (getView() != null) {
                        final EditText editor = (EditText)getView().findViewById(R.id.text);
                        // An earlier load's watcher goes first, so filling the editor writes nothing.
                        editor.removeTextChangedListener(mTextWatcher);
                        if (mNote != null) {
                            editor.setText(mNote.mNote);
                            // Puts the cursor after the last character, e.g. index 3 for "abc".
                            editor.setSelection(mNote.mNote.length());
                        }
                        else {
                            editor.setText(null);
                        }
                        // Both are set from the editor, so with no note they are an empty string,
                        // and onPause sees no change until the user edits.
                        mInitialTextNote = editor.getText().toString();
                        mNewTextNote = mInitialTextNote;
                        // Attached only after the text is set. From then on every change saves,
                        // e.g. typing "ab" queues one save of "a" and then one of "ab".
                        editor.addTextChangedListener(mTextWatcher = new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Non-empty text upserts the note and records the id the callback
                                // returns; an empty field deletes the row for this content.
                                if (s.toString().length() > 0) {
                                    mNewTextNote = s.toString();
                                    NotesStorage.setTextNote(mContentId, s.toString(), new Observer() {

                                        @Override
                                        public void update(Observable observable, Object data) {
                                            if (data instanceof Long) {
                                                // Holds -1 if nothing was found or inserted inside
                                                // NotesStorage.
                                                mNewID = (Long)data;
                                            }
                                        }
                                    });
                                }
                                else {
                                    mNewTextNote = null;
                                    NotesStorage.deleteTextNote(mContentId, null);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                    }
                }
            }.execute();
        }
    }
}
