/*
 * Shows the text notes of one content item in a fragment declared in the layout. The content id
 * comes from the intent and is handed to that fragment. The question number, when positive, sets
 * the title. The clear menu item asks for confirmation before telling the fragment to clear its
 * notes.
 */
package com.evnotra.qaplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.fragment.ContentNotesTextFragment;

import java.util.Observable;
import java.util.Observer;

public class AllContentNotesTextActivity extends QAPlatformBaseActivity
{
    public static String EXTRA_CONTENT_ID = "content_id";
    public static String EXTRA_QUESTION_NUM = "question_num";

    private ContentNotesTextFragment mContentNotesTextFragment;

    private long mContentId;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_content_notes_text);
        FlurryLogger.logOpenNotes();

        // -1 marks a missing extra. The action bar setup and fragment lookup are then skipped, so
        // mContentNotesTextFragment stays null and clear does nothing.
        mContentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, -1);

        if (mContentId != -1) {
            initActionBar();

            initValues();

            // The fragment comes from the layout, so it can only be found after setContentView.
            mContentNotesTextFragment = (ContentNotesTextFragment)getSupportFragmentManager().findFragmentById(R.id.fgt_text);
            mContentNotesTextFragment.setContentId(mContentId);
        }
    }


    private void initValues()
    {
    }
    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        long qstNumber = getIntent().getLongExtra(EXTRA_QUESTION_NUM, 0);
        // Only a positive number changes the title. The default 0 keeps the activity's own title.
        if (qstNumber > 0) {
            setTitle(getString(R.string.content_notes_activity_title, qstNumber));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();

        }
        else if (item.getItemId() == R.id.action_clear)
        {
            // Null only when the intent had no content id. In that case the clear item is ignored.
            if (mContentNotesTextFragment != null) {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle(R.string.notes_deletion_confirmation_dialog_title)
                        .setMessage(R.string.notes_deletion_confirmation_dialog_message_text)
                        .setNegativeButton(R.string.discard, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mContentNotesTextFragment.clearNotesContent(new Observer()
                                {
                                    @Override
                                    public void update(Observable observable, Object data) {
                                    }
                                });
                            }
                        }).show();
            }
        }
        else
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated even when no content id was given.
        getMenuInflater().inflate(R.menu.notes_text, menu);
        return true;
    }
}
