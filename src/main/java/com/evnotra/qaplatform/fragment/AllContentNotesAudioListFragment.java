/*
 * Lists every audio note grouped under its volume's title, plays a note on tap and deletes notes
 * singly on long press or all at once. queryAllNotes builds a new adapter on a background task,
 * then in onSuccess installs it, hides the progress view, toggles the no-data text and attaches
 * the click listeners. The adapter, the player and the playback timer are shared fields, and
 * stopAnyPlaying halts both the timer and the player so that at most one note plays. mPlayer is
 * created in onCreate, so stopAnyPlaying must not run before it. Each deletion is announced with a
 * broadcast intent carrying the note's content id and id.
 */
package com.evnotra.qaplatform.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.adapters.AllContentNotesListAdapter;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;
import com.evnotra.qaplatform.db.table.NotesCompositeTable;
import com.evnotra.qaplatform.db.table.VolumeTable;
import com.evnotra.qaplatform.logic.AudioNotesStorage;
import com.evnotra.qaplatform.utils.StaticHelper;
import com.googlecode.fenravia.ILBCAudioPlayer;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.util.SafeAsyncTask;

public class AllContentNotesAudioListFragment extends Fragment {
  /**
   * Null until the first onSuccess assigns it; the click handlers and clearNotesContent read this
   * field when they run, not the adapter that was current when they were attached.
   */
  private AllContentNotesListAdapter mAllContentNotesListAdapter;

  /**
   * Points to the timer of the note now playing; a timer that ends on its own clears it, while
   * stopAnyPlaying only cancels it and leaves the reference in place.
   */
  private Timer mDurationUpdateTimerWhenPlaying;

  private ILBCAudioPlayer mPlayer;

  public AllContentNotesAudioListFragment() {
  }

  /**
   * Arguments are attached as an empty Bundle, so the fragment reads no creation parameters.
   */
  public static AllContentNotesAudioListFragment newInstance() {
    AllContentNotesAudioListFragment fragment = new AllContentNotesAudioListFragment();

    Bundle args = new Bundle();

    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Deletes all audio notes through AudioNotesStorage, then in the callback stops playback, sends
   * a broadcast for each item still in the current adapter, requeries the list and finally
   * notifies the caller's observer with null arguments.
   */
  public void clearNotesContent(final Observer observer) {
    AudioNotesStorage.deleteAllAudioNotes(new Observer() {
      @Override
      public void update(Observable observable, Object data) {
        stopAnyPlaying();
        // Items that are neither text nor audio notes, such as volume headers, send no broadcast.
        for (int i = 0; i < mAllContentNotesListAdapter.getCount(); i++) {
          Object obj = mAllContentNotesListAdapter.getItem(i);
          if (obj instanceof NotesCompositeTable) {
            NotesCompositeTable item = (NotesCompositeTable) obj;

            Intent broadcast = new Intent();

            broadcast.putExtra("contentId", item.mContentId);
            broadcast.putExtra("text", item.mNote);
            broadcast.putExtra("id", item.mId);

            broadcast.setAction("com.evnotra.qaplatform.TEXT_NOTE_DELETED");

            getActivity().sendBroadcast(broadcast);
          } else if (obj instanceof AudioNotesCompositeTable) {
            AudioNotesCompositeTable item = (AudioNotesCompositeTable) obj;

            Intent broadcast = new Intent();

            broadcast.putExtra("contentId", item.mContentId);
            broadcast.putExtra("id", item.mId);
          
            broadcast.setAction("com.evnotra.qaplatform.AUDIO_NOTE_DELETED");

            getActivity().sendBroadcast(broadcast);
          }
        }
        // The broadcasts above read the old adapter; queryAllNotes replaces it only later, when
        // its background task finishes.
        queryAllNotes();
        if (observer != null) {
          observer.update(null, null);
        }
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mPlayer = new ILBCAudioPlayer();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Requerying on every resume makes notes added or removed on other screens show up when the
    // user returns.
    queryAllNotes();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_all_notes_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Stops playback and its timer so they do not keep running once the fragment leaves its
    // activity.
    stopAnyPlaying();
  }

  private void stopAnyPlaying() {
    if (mDurationUpdateTimerWhenPlaying != null) {
      // cancel stops further ticks, and purge then drops the cancelled task from the timer's
      // queue.
      mDurationUpdateTimerWhenPlaying.cancel();
      mDurationUpdateTimerWhenPlaying.purge();
    }
    mPlayer.stop();
  }

  private void queryAllNotes() {
    // The progress indicator is only touched once a view exists; onSuccess hides it again.
    if (getView() != null) {
      getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }
    new SafeAsyncTask<Void>() {
      // Built off the UI thread; the shown list and its clicks keep the previous adapter until
      // onSuccess hands this one over.
      private AllContentNotesListAdapter adapter;

      @Override
      public Void call() throws Exception {
        Cursor cursor = null;
        try {
          // Volumes are read in descending id order, so the highest id is listed first.
          cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase()
              .rawQuery(
                  new QueryBuilder().select("id, title").from("volumes")
                      .orderBy("id desc").result(), null);
          ArrayList<VolumeTable> volumes = null;
          if (cursor != null) {
            volumes = VolumeTable.initialize(cursor);
          }
          // Numbers audio notes across all volumes, skipping headers, and starts at 1 because of
          // the pre-increment. For example, two notes in the first volume and three in the second
          // are numbered 1–2 and 3–5.
          long counter = 0l;
          adapter = new AllContentNotesListAdapter(
              getActivity());
          for (VolumeTable item : volumes) {
            ArrayList<AudioNotesCompositeTable> notes = null;
            // the previous result has already been read into a list
            if (cursor != null) {
              cursor.close();
            }
            // Selects only notes whose content belongs to this volume, newest created first,
            // together with the content's item number.
            cursor = QAPlatformApp.getApp().databaseHelper
                .getWritableDatabase()
                .rawQuery(
                    new QueryBuilder().select("a.*, c.item_num")
                        .from("audio_notes as a")
                        .join("content as c").on("a.content_id=c.id")
                        .and("c.volume_id=" + item.mId)
                        .orderBy("created_at desc").result(), null);
            if (cursor != null) {
              notes = AudioNotesCompositeTable.initialize(cursor);
            }
            // Volumes with no audio notes get no header.
            if (notes != null && notes.size() > 0) {
              adapter.addHeader(item.mTitle);
              for (AudioNotesCompositeTable note : notes) {
                adapter
                    .addItem(note, ++counter);
              }
            }
          }
        } catch (final Exception ex) {
          ex.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        return null;
      }

      @Override
      public void onSuccess(Void result) {
        // If the adapter was never created, the previous adapter stays in place.
        if (adapter != null) {
          mAllContentNotesListAdapter = adapter;
        }
        if (getView() != null) {
          getView().findViewById(R.id.progress)
              .setVisibility(View.GONE);
        }
        // The listeners are attached again after every query; each one reads the field at click
        // time.
        if (getView() != null && mAllContentNotesListAdapter != null) {
          refreshNoDataText(mAllContentNotesListAdapter.getCount() == 0);
          ListView listOfNotes = (ListView) getView()
              .findViewById(R.id.notes_list);
          listOfNotes.setAdapter(mAllContentNotesListAdapter);
          listOfNotes
              .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                    View view, final int index, long id) {
                  StaticHelper.vibrateOnTouch(getActivity());
                  new AlertDialog.Builder(getActivity())
                      .setCancelable(true)
                      .setTitle(
                          R.string.notes_deletion_confirmation_dialog_message_audio_particular)
                      .setNegativeButton(R.string.discard, null)
                      .setPositiveButton(R.string.confirm,
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                DialogInterface dialog, int which) {
                              final AudioNotesCompositeTable table = (AudioNotesCompositeTable) mAllContentNotesListAdapter
                                  .getItem(index);
                              AudioNotesStorage.deleteAudioNote(
                                  table.mId,
                                  new Observer() {
                                    @Override
                                    public void update(
                                        Observable observable,
                                        Object data) {
                                          // After the storage delete completes, the list is
                                          // rebuilt and the deleted note's content id and id are
                                          // broadcast.
                                          queryAllNotes();
                                          Intent broadcast = new Intent();

                                          broadcast.putExtra(
                                              "contentId",
                                              table.mContentId);
                                          broadcast.putExtra(
                                              "id", table.mId);

                                          broadcast.setAction(
                                              "com.evnotra.qaplatform.AUDIO_NOTE_DELETED");

                                          getActivity()
                                              .sendBroadcast(
                                                  broadcast);
                                        }
                                  });
                            }
                          })
                      .show();
                  // Returning true consumes the long press, so no ordinary item click follows it.
                  return true;
                }
              });
          listOfNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                int index, long id) {
              Object obj = mAllContentNotesListAdapter.getItem(index);
              if (obj instanceof AudioNotesCompositeTable) {
                final AudioNotesCompositeTable table = (AudioNotesCompositeTable) obj;

                // The status is read before every item is reset to Idle, so a tap on an idle note
                // starts it and a tap on a playing note stops it.
                AudioNotesCompositeTable.Status status = table.mStatus;
                // Stopping every note and marking all audio items Idle keeps playback to a single
                // note.
                stopAnyPlaying();
                for (int i = 0; i < mAllContentNotesListAdapter
                    .getCount(); i++) {
                  if (mAllContentNotesListAdapter.getItemType(i) == AllContentNotesListAdapter.ItemOwningType.Audio) {
                    AudioNotesCompositeTable item = (AudioNotesCompositeTable) mAllContentNotesListAdapter
                        .getItem(i);
                    item.mStatus = AudioNotesCompositeTable.Status.Idle;
                  }
                }
                switch (status) {
                case Idle:
                  // A note with null or empty audio only stops the others and starts nothing.
                  if (table.mAudio != null
                      && table.mAudio.length > 0) {
                    // Starts at -1 because the first tick fires at once (delay 0) and raises it to
                    // 0. With mDuration 3, ticks one second apart give 0, 1, 2, 3, 4; at 4, which
                    // equals 3 + 1, the timer stops and the note returns to Idle.
                    table.mDurationPlaying = -1l;
                    table.mStatus = AudioNotesCompositeTable.Status.Playing;
                    mAllContentNotesListAdapter
                        .notifyDataSetChanged();
                    mPlayer.playEncoded(table.mAudio,
                        table.mAudio.length);

                    mDurationUpdateTimerWhenPlaying = new Timer();
                    // The task keeps its own timer reference, so it cancels itself even after a
                    // newer playback has replaced the field. It clears the field only if the field
                    // still points to this timer.
                    final Timer timer = mDurationUpdateTimerWhenPlaying;
                    mDurationUpdateTimerWhenPlaying.schedule(
                        new TimerTask() {

                          @Override
                          public void run() {
                            table.mDurationPlaying++;
                            if (table.mDurationPlaying == table.mDuration + 1) {
                              timer
                                  .cancel();
                              timer
                                  .purge();
                              if (mDurationUpdateTimerWhenPlaying == timer) {
                                mDurationUpdateTimerWhenPlaying = null;
                              }
                              table.mStatus = AudioNotesCompositeTable.Status.Idle;
                            }
                            // The timer runs off the UI thread, so the adapter refresh is posted
                            // to the view, while there is one.
                            final View view = getView();
                            if (view != null) {
                              view.post(
                                  new Runnable() {
                                    @Override
                                    public void run() {
                                      mAllContentNotesListAdapter
                                          .notifyDataSetChanged();
                                    }
                                  });
                            }
                          }
                        }, 0, 1000l);
                  }
                  break;
                case Playing:
                  // Playback was already halted by stopAnyPlaying above, so this only updates the
                  // shown status.
                  table.mStatus = AudioNotesCompositeTable.Status.Idle;
                  mAllContentNotesListAdapter
                      .notifyDataSetChanged();
                  break;
                default:
                  break;
                }
              }
            }
          });
        }
      }
    }.execute();
  }

  /**
   * Shows the no-data text when the adapter holds no rows; headers are only added with notes, so
   * zero rows means no audio notes at all.
   */
  private void refreshNoDataText(boolean isEmpty) {
    if (getView() != null) {
      getView().findViewById(R.id.no_data_text)
          .setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }
  }
}
