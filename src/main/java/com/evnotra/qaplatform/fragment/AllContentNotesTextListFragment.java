/*
 * Lists every text note grouped by volume and opens a detail screen when a note is tapped.
 * queryAllNotes runs on each resume and after a bulk delete. It reads volumes and their notes on a
 * background thread into a fresh adapter. On the UI thread it installs that adapter in
 * mAllContentNotesListAdapter, hides the progress view, toggles the empty-state text and wires the
 * click listener. clearNotesContent deletes through NotesStorage, broadcasts a deletion for each
 * listed note read from the adapter that still shows the old list, then reloads and notifies the
 * caller.
 */
package com.evnotra.qaplatform.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnotra.qaplatform.AllContentNotesTextActivity;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.adapters.AllContentNotesListAdapter;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;
import com.evnotra.qaplatform.db.table.NotesCompositeTable;
import com.evnotra.qaplatform.db.table.VolumeTable;
import com.evnotra.qaplatform.logic.NotesStorage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import roboguice.util.SafeAsyncTask;

public class AllContentNotesTextListFragment extends Fragment
{
  /**
   * Null until the first load finishes; only onSuccess replaces it, so the click listener and
   * clearNotesContent read whichever adapter is currently shown.
   */
  private AllContentNotesListAdapter mAllContentNotesListAdapter;

  /**
   * The bundle holds no values, and the fragment reads no arguments.
   */
  public static AllContentNotesTextListFragment newInstance ()
  {
    AllContentNotesTextListFragment fragment = new AllContentNotesTextListFragment ();
    Bundle args = new Bundle ();
    fragment.setArguments (args);
    return fragment;
  }


  /**
   * The caller's observer, which may be null, receives update(null, null) only after the deletion
   * broadcasts have been sent and a reload has started.
   */
  public void clearNotesContent (final Observer observer)
  {
    NotesStorage.deleteAllTextNotes (new Observer ()
    {
      @Override
      public void update (Observable observable, Object o)
      {
        // broadcast a deletion for every note shown in the list
        for (int i = 0; i < mAllContentNotesListAdapter.getCount (); i++)
        {
          // Items of any other type send no broadcast.
          Object objectItem = mAllContentNotesListAdapter.getItem (i);
          if (objectItem instanceof NotesCompositeTable)
          {
            NotesCompositeTable noteItem = (NotesCompositeTable) objectItem;
            Intent intent = new Intent ();
            intent.putExtra ("contentId", noteItem.mContentId);
            intent.putExtra ("text", noteItem.mNote);
            intent.putExtra ("id", noteItem.mId);
            intent.setAction ("com.evnotra.qaplatform.TEXT_NOTE_DELETED");
            getActivity ().sendBroadcast (intent);
          }
          else if (objectItem instanceof AudioNotesCompositeTable)
          {
            AudioNotesCompositeTable noteItem = (AudioNotesCompositeTable) objectItem;
            Intent intent = new Intent ();
            intent.putExtra ("contentId", noteItem.mContentId);
            intent.putExtra ("id", noteItem.mId);
            intent.setAction ("com.evnotra.qaplatform.AUDIO_NOTE_DELETED");
            getActivity ().sendBroadcast (intent);
          }
        }
        // The reload comes after the loop; the new adapter is only installed later in onSuccess,
        // so the loop above reads the list as it was before the deletion.
        queryAllNotes ();
        if (observer != null)
        {
          observer.update (null, null);
        }
      }
    });
  }

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
  }


  @Override
  public void onResume ()
  {
    super.onResume ();
    // Reloading on every resume picks up notes changed while another screen was in front.
    queryAllNotes ();
  }


  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
  {
    return inflater.inflate (R.layout.fragment_all_notes_list, container,
      false);
  }

  /**
   * Nothing happens here; the first load starts in onResume, which runs after the view exists.
   */
  @Override
  public void onViewCreated (View view, Bundle savedInstanceState)
  {
  }

  @Override
  public void onAttach (Activity activity)
  {
    super.onAttach (activity);
  }

  @Override
  public void onDetach ()
  {
    super.onDetach ();
  }


  /**
   * The progress view appears only if the view exists. A load started before onCreateView still
   * runs, and onSuccess skips the UI steps.
   */
  private void queryAllNotes ()
  {
    if (getView () != null)
    {
      getView ().findViewById (R.id.progress)
                .setVisibility (View.VISIBLE);
    }
    new SafeAsyncTask<Void> ()
    {
      // Built off the UI thread; the shown list and its clicks keep the previous adapter until
      // onSuccess hands this one over.
      private AllContentNotesListAdapter adapter;

      @Override
      public Void call () throws Exception
      {
        Cursor cursor = null;
        try
        {
          ArrayList<VolumeTable> volumes = null;
          // Volumes come newest id first, which is the order their headers appear in.
          cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase ().rawQuery (
                             new QueryBuilder ().select ("id as _id, *").from ("volumes")
                               .orderBy ("id desc")
                                                      .result (), null);
          if (cursor != null)
          {
            volumes = VolumeTable.initialize(cursor);
          }
          // Numbers notes across all volumes, not per volume: with 2 notes in the first volume and
          // 1 in the next, they get 1, 2 and 3.
          long counter = 0;
          adapter = new AllContentNotesListAdapter (
            getActivity ());
          for (VolumeTable volume : volumes)
          {
            ArrayList<NotesCompositeTable> notes = null;
            // the previous result has already been read into a list
            if (cursor != null)
            {
              cursor.close ();
            }
            // Joins each note to its content row to read item_num, limited to this volume's id and
            // newest note first.
            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase ().rawQuery (
              new QueryBuilder ().select ("a.*, c.item_num")
                                 .from ("notes as a")
                                 .join ("content as c").on (
                                 "a.content_id=c.id")
                                  .and ("c.volume_id="
                                  + volume.mId)
                                 .orderBy ("created_at desc")
                                 .result (), null
            );

            if (cursor != null)
            {
              notes = NotesCompositeTable.initialize (cursor);
            }
            // A volume with no notes gets no header.
            if (notes != null && notes.size () > 0)
            {
              adapter
                .addHeader (volume.mTitle);
              for (NotesCompositeTable note : notes)
              {
                adapter.addItem (note, ++counter);
              }
            }
          }
        }
        catch (Exception ex)
        {
          // Errors are only printed, so onSuccess still runs. A failure before the adapter exists
          // keeps the previous list, while a failure during the loop shows the volumes read so
          // far.
          ex.printStackTrace();
        }
        finally
        {
          // Closes whichever cursor is still open: the volumes cursor if the loop never ran,
          // otherwise the last notes cursor.
          if (cursor != null)
          cursor.close();
        }
        return null;
      }

      @Override
      public void onSuccess (Void param)
      {
        // A null adapter here means the task failed before building one, so the list already shown
        // stays.
        if (adapter != null)
        {
          mAllContentNotesListAdapter = adapter;
        }
        if (getView () != null)
        {
          getView ().findViewById (R.id.progress)
                    .setVisibility (View.GONE);
        }
        if (getView () != null
            && mAllContentNotesListAdapter != null)
        {
          // The empty-state text follows the adapter's count, which is whatever getCount reports
          // for headers and notes together.
          refreshNoDataText (mAllContentNotesListAdapter.getCount ()
                             == 0);
          ListView noteslist = (ListView) getView ()
            .findViewById (R.id.notes_list);
          noteslist.setAdapter (mAllContentNotesListAdapter);

          // Set again on every load; only text notes open the detail screen, and taps on any other
          // item do nothing.
          noteslist.setOnItemClickListener (new AdapterView.OnItemClickListener ()
          {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int
              position, long id)
            {
              Object objectItem = mAllContentNotesListAdapter
                .getItem (position);
              if (objectItem instanceof NotesCompositeTable)
              {
                NotesCompositeTable noteItem = (NotesCompositeTable)
                  objectItem;
                showTextNotesDetails (noteItem);
              }
            }
          });
        }
      }
    }.execute ();
  }

  private void refreshNoDataText (boolean isVisible)
  {
    if (getView () != null)
    {
      getView ().findViewById (R.id.no_data_text)
                .setVisibility (isVisible ? View.VISIBLE : View
                  .GONE);
    }
  }

  /**
   * The detail screen receives the note's content id and its content item number.
   */
  private void showTextNotesDetails (NotesCompositeTable noteItem)
  {
    Intent intent = new Intent (getActivity (),
      AllContentNotesTextActivity.class);
    intent.putExtra (AllContentNotesTextActivity.EXTRA_CONTENT_ID,
      noteItem.mContentId);
    intent.putExtra (AllContentNotesTextActivity.EXTRA_QUESTION_NUM,
      noteItem.mContentItemNum);

    startActivity (intent);
  }

}
