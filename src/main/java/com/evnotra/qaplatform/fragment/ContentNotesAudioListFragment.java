/*
 * Records, plays and deletes audio notes for the content id given to newInstance, backed by the
 * audio_notes table. mAudioNotes is the list shared by the adapter, the recording row and the
 * query task; queryAllNotes reloads it off the UI thread and then rebuilds the adapter and its
 * listeners. startRecordingNewNote puts a placeholder row on top and ticks its duration each
 * second. Tapping that row, or a simulated tap on row 0 when the time limit passes, stops the
 * recorder, saves the bytes, reloads and broadcasts the new note's id. Tapping a stored note plays
 * it under a second timer, and a long press deletes it after confirmation. onCreate must run first
 * because it creates the recorder and the player, and onDetach stops both.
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
import android.widget.Toast;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.adapters.AudioContentNotesListAdapter;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;
import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.interfaces.INotesAudioFragmentListener;
import com.evnotra.qaplatform.logic.AudioNotesStorage;
import com.evnotra.qaplatform.utils.StaticHelper;
import com.googlecode.fenravia.ILBCAudioPlayer;
import com.googlecode.fenravia.ILBCAudioRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.util.SafeAsyncTask;

/**
 * A fragment representing a list of Items.
 * <p/>
 * <p/>
 * Activities containing this fragment MUST implement the {@link
 * INotesAudioFragmentListener}
 * interface.
 */
public class ContentNotesAudioListFragment extends Fragment
{

	private static final String ARG_PARAM_CONTENT_ID = "content_id";

	/**
	 * Created in onCreate and handed to every new adapter; the stop helpers and the save path all
	 * use this one instance.
	 */
	private ILBCAudioRecorder mRecorder;
	private ILBCAudioPlayer mPlayer;
	private INotesAudioFragmentListener mListener;

	/**
	 * Stays 0 when no arguments were set; used in every query, save and delete.
	 */
	private long mContentId;
	/**
	 * Null until the first query succeeds. It is newest first, and while recording, index 0 is the
	 * unsaved recording row.
	 */
	private ArrayList<AudioNotesCompositeTable> mAudioNotes;
	private AudioContentNotesListAdapter mAudioContentNotesListAdapter;
	/**
	 * Ticks once a second during a recording; it is cancelled by stopAnyRecording or by a failed
	 * start.
	 */
	private Timer mDurationUpdateTimerWhenRecording;
	/**
	 * Ticks once a second during playback; it is replaced at each new playback and cancelled by
	 * stopAnyPlaying or at the clip's end.
	 */
	private Timer mDurationUpdateTimerWhenPlaying;

	public static ContentNotesAudioListFragment newInstance (long contentId)
	{
		ContentNotesAudioListFragment fragment = new ContentNotesAudioListFragment ();
		Bundle args = new Bundle ();
		args.putLong (ARG_PARAM_CONTENT_ID, contentId);
		fragment.setArguments (args);
		return fragment;
	}

	/**
	 * Reports false before onCreate has created the recorder.
	 */
	public boolean isRecording ()
	{
		return mRecorder != null ? mRecorder.isRecording () : false;
	}

	/**
	 * Recording and playback are stopped before the list is walked. The recording is stopped
	 * without being saved, and the reload then drops the recording row because isRecording is
	 * false. The caller's observer, which may be null, is told afterwards.
	 */
	public void clearNotesContent (final Observer observer)
	{
		AudioNotesStorage.deleteAllAudioNotes (mContentId, new Observer ()
		{
			@Override
			public void update (Observable observable, Object o)
			{
				stopAnyRecording ();
				stopAnyPlaying ();
				// one deletion broadcast per stored note the list still holds
				for (AudioNotesCompositeTable note : mAudioNotes)
				{
					// Rows with id -1 send no broadcast.
					if (note.mId != -1)
					{
						Intent intent = new Intent ();
						intent.putExtra ("contentId", note.mContentId);
						intent.putExtra ("id", note.mId);
						intent.setAction ("com.evnotra.qaplatform.AUDIO_NOTE_DELETED");
						getActivity ().sendBroadcast (intent);
					}
				}
				queryAllNotes (null);
				if (observer != null)
				{
					observer.update (null, null);
				}
			}
		});
	}

	/**
	 * Adds an empty note to the top of the list and starts recording audio for it
	 */
	public void startRecordingNewNote ()
	{
		// Does nothing until a first load has built the adapter.
		if (mAudioContentNotesListAdapter != null)
		{
			final AudioNotesCompositeTable newTable = AudioNotesCompositeTable
																									.createForRecording ();
			mAudioNotes.add (0, newTable);
			refreshNoDataText (false);
			mAudioContentNotesListAdapter.notifyDataSetChanged ();

			// Delay 0 and period 1000 make the first tick run at once, so mDuration counts whole
			// seconds. For example, with a limit of 60 and a row starting at 0, ticks 1 to 60
			// refresh the row and the tick reaching 61 stops it.
			mDurationUpdateTimerWhenRecording = new Timer ();
			mDurationUpdateTimerWhenRecording
																	 .schedule (new TimerTask ()
																	 {
																		 @Override
																		 public void run ()
																		 {
																			 newTable.mDuration += 1;
																			 // Runs on the timer thread, so list updates are
																			 // posted to the view's UI thread.
																			 if (newTable.mDuration <= getResources ()
																																								.getInteger (R.integer
																																																		 .config_max_audio_record_duration))
																			 {
																				 if (getView () != null)
																				 {
																					 getView ()
																											 .post (new Runnable ()
																											 {
																												 @Override
																												 public void run ()
																												 {
																													 mAudioContentNotesListAdapter
																																													 .notifyDataSetChanged ();
																												 }
																											 });
																				 }
																			 }
																			 else
																			 {
																				 // just a hack to execute list item's click - to forcefully stop and head to next logic
																				 if (getView () != null)
																				 {
																					 // The simulated tap on row 0 repeats on each later
																					 // tick until the click handler's stopAnyRecording
																					 // cancels this timer.
																					 getView ()
																											 .post (new Runnable ()
																											 {
																												 @Override
																												 public void run ()
																												 {
																													 ((ListView) getView ()
																																							 .findViewById (R.id.notes_list))
																																									 .performItemClick (
																																											 null,
																																											 0,
																																											 0);
																												 }
																											 });
																				 }
																			 }
																		 }
																	 }, 0, 1000);
			try
			{
				// Starts after the timer is scheduled, so a failed start must cancel that timer,
				// as the catch does.
				mRecorder.start ();
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				// Nothing records, so the row and its timer go again.
				mDurationUpdateTimerWhenRecording.cancel ();
				mAudioNotes.remove (newTable);
				refreshNoDataText (mAudioNotes.size () == 0);
				mAudioContentNotesListAdapter.notifyDataSetChanged ();
			}
		}
	}


	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		if (getArguments () != null)
		{
			mContentId = getArguments ().getLong (ARG_PARAM_CONTENT_ID);
		}
		// Both objects exist from here on; the stop helpers and isRecording call into them and
		// depend on this step.
		mPlayer = new ILBCAudioPlayer ();
		mRecorder = new ILBCAudioRecorder ();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState)
	{
		return inflater
						.inflate (R.layout.fragment_all_notes_list, container, false);
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		// The list loads once when the view is created, not on each resume.
		queryAllNotes (null);
	}

	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);
		try
		{
			mListener = (INotesAudioFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			// The host activity must implement the listener interface, or attaching fails at once.
			throw new ClassCastException (activity.toString ()
																						+ " must implement OnNotesAudioFragmentListener");
		}
	}

	@Override
	public void onDetach ()
	{
		super.onDetach ();
		// Stops without saving, so a recording still running when the fragment detaches is not
		// stored.
		mListener = null;
		stopAnyRecording ();
		stopAnyPlaying ();
	}

	/**
	 * The player is stopped even when no playback timer exists; row statuses are not reset here,
	 * which the click handler does instead.
	 */
	private void stopAnyPlaying ()
	{
		if (mDurationUpdateTimerWhenPlaying != null)
		{
			mDurationUpdateTimerWhenPlaying.cancel ();
			mDurationUpdateTimerWhenPlaying.purge ();
		}
		mPlayer.stop ();
	}

	/**
	 * The recording timer is cancelled only while the recorder reports recording.
	 */
	private void stopAnyRecording ()
	{
		if (mRecorder.isRecording ())
		{
			if (mDurationUpdateTimerWhenRecording != null)
			{
				mDurationUpdateTimerWhenRecording.cancel ();
				mDurationUpdateTimerWhenRecording.purge ();
			}
			mRecorder.stop ();
		}
	}


	/**
	 * The listener, which may be null, runs in onSuccess before any UI work, even when the view is
	 * gone, once mAudioNotes holds the reloaded rows.
	 */
	private void queryAllNotes (final Observer listener)
	{
		if (getView () != null)
		{
			getView ().findViewById (R.id.progress)
								.setVisibility (View.VISIBLE);
		}
		new SafeAsyncTask<Void> ()
		{
			@Override
			public Void call () throws Exception
			{
				Cursor cursor = null;
				try
				{
					cursor = QAPlatformApp.getApp ().databaseHelper.getWritableDatabase ()
																			 .rawQuery (
																					 new QueryBuilder ().select ("*")
																																								.from ("audio_notes")
																																								.where ("content_id=" +
																																																mContentId)
																																								.orderBy ("created_at desc")
																																								.result (), null
																			 );

					if (cursor != null)
					{
						// mAudioNotes is replaced only when the query succeeds. A recording in progress keeps
						// its unsaved row on top, where a tap or the time limit stops and saves it.
						ArrayList<AudioNotesCompositeTable> notes = AudioNotesCompositeTable.initialize (cursor);
						if (isRecording ())
						{
							// Keeps the same row object, so the recording timer goes on updating
							// the row now at the top.
							notes.add (0, mAudioNotes.get (0));
						}
						mAudioNotes = notes;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace ();
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close ();
					}
				}
				return null;
			}

			@Override
			public void onSuccess (Void param)
			{
				// Runs even without a view, so the save path can still broadcast after the screen
				// has closed.
				if (listener != null)
				{
					listener.update (null, null);
				}
				if (getView () != null)
				{
					getView ().findViewById (R.id.progress)
										.setVisibility (View.GONE);
					refreshNoDataText (mAudioNotes.size () == 0);
					ListView audioList = (ListView) getView ()
																					.findViewById (R.id.notes_list);
					// Each reload builds a new adapter from the current mAudioNotes and the shared
					// recorder.
					mAudioContentNotesListAdapter = new AudioContentNotesListAdapter (
							getActivity (), mAudioNotes, mRecorder
					);
					audioList.setAdapter (mAudioContentNotesListAdapter);

					audioList.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener ()
					{

						@Override
						public boolean onItemLongClick (AdapterView<?> adapterView, View view, final int index, long l)
						{
							StaticHelper.vibrateOnTouch (getActivity ());
							new AlertDialog.Builder (getActivity ())
																										.setCancelable (true)
																										.setTitle (R.string
																																		.notes_deletion_confirmation_dialog_message_audio_particular)
																										.setNegativeButton (R.string.discard, null)
																										.setPositiveButton (R.string.confirm, new DialogInterface
																												.OnClickListener ()
																										{
																											@Override
																											public void onClick (DialogInterface dialogInterface, int i)
																											{
																												// The row is looked up when Confirm is pressed,
																												// using the position captured at the long press.
																												final AudioNotesCompositeTable table = (AudioNotesCompositeTable) mAudioContentNotesListAdapter
																																																																							 .getItem (index);
																												AudioNotesStorage.deleteAudioNote (table.mId, new Observer ()
																												{
																													@Override
																													public void update (Observable observable, Object o)
																													{
																														// The reload starts before the deletion broadcast is
																														// sent.
																														queryAllNotes (null);
																														Intent intent = new Intent ();
																														intent.putExtra ("contentId", table.mContentId);
																														intent.putExtra ("id", table.mId);
																														intent.setAction ("com.evnotra.qaplatform" +
																																																				".AUDIO_NOTE_DELETED");
																														getActivity ().sendBroadcast (intent);
																													}
																												});
																											}
																										}
																										).show ();
							return true;
						}
					});

					audioList.setOnItemClickListener (new AdapterView.OnItemClickListener ()
					{
						@Override
						public void onItemClick (AdapterView<?> parent, View view, int
																																		 position, long id)
						{
							Object objectItem = mAudioContentNotesListAdapter.getItem (position);
							if (objectItem instanceof AudioNotesCompositeTable)
							{
								final AudioNotesCompositeTable table = (AudioNotesCompositeTable) objectItem;
								// The status is saved first because the loop below sets every row
								// that is not recording, including the tapped one, to Idle.
								final AudioNotesCompositeTable.Status statusCached = table.mStatus;
								stopAnyPlaying ();
								for (int i = 0; i < mAudioContentNotesListAdapter.getCount (); i++)
								{
									final AudioNotesCompositeTable noteItem = (AudioNotesCompositeTable)
																																						mAudioContentNotesListAdapter
																																								.getItem (i);
									// Only the recording row keeps its status, so at most that row
									// and the newly started playback show anything but Idle.
									noteItem.mStatus =
											noteItem.mStatus == AudioNotesCompositeTable.Status.Recording ?
													noteItem.mStatus : AudioNotesCompositeTable.Status.Idle;
								}

								// if clicked on record element most probably it was previously recording - stop recording
								// playback is always stopped when clicking on any list item

								switch (statusCached)
								{
									// The tapped row was recording: stop it and save whatever
									// bytes the recorder returns.
									case Recording:
										stopAnyRecording ();

										final byte[] recordedValue = mRecorder
																												 .getRawData ();
										// An empty recording is not saved, and the listener is not
										// told.
										if (recordedValue != null && recordedValue.length > 0)
										{
											FlurryLogger.logTakeAudioNote ();
											AudioNotesStorage.addAudioNote (mContentId, recordedValue,
																													table.mDuration, new Observer ()
											{
												@Override
												public void update (Observable observable, Object o)
												{
													queryAllNotes (new Observer ()
													{
														@Override
														public void update (Observable
																														observable, Object data)
														{
															Intent intent = new Intent ();
															intent.putExtra ("contentId", mContentId);
															// After the reload, index 0 is the newest row by
															// created_at, which is the note just saved, because
															// recording has stopped and no placeholder is put
															// back.
															intent.putExtra ("id", mAudioNotes
																																		 .get (0).mId);
															intent.setAction ("com.evnotra.qaplatform" +
																																	".AUDIO_NOTE_ADDED");
															// The screen may be gone by now; the application still sends it.
															QAPlatformApp.getApp ().sendBroadcast (intent);
														}
													});
												}
											});

											if (mListener != null)
											{
												// The listener is told right after the save is
												// requested, before the save's observer runs.
												mListener.onChanged ();
											}
										}
										break;
									case Idle:
										// Playback is refused while a recording is running
										// elsewhere in the list.
										if (isRecording ())
										{
											Toast.makeText (
													getActivity (), R.string
																							.another_recording_is_in_progress,
													Toast.LENGTH_SHORT
											).show ();
										}
										else
										{
											// Rows without audio bytes do not play.
											if (table.mAudio != null
															&& table.mAudio.length > 0)
											{
												// The timer's first tick runs at once and brings
												// this to 0. For a 3-second note the ticks show 0,
												// 1, 2 and 3, and the fifth tick reaches 4, which
												// equals 3 + 1 and ends the playback.
												table.mDurationPlaying = -1; // to detect particular case
												table.mStatus = AudioNotesCompositeTable
																												.Status.Playing;
												mAudioContentNotesListAdapter.notifyDataSetChanged ();
												mPlayer.playEncoded (table.mAudio,
																						 table.mAudio.length);

												mDurationUpdateTimerWhenPlaying = new Timer ();
												// The local copy lets a tick end its own timer and
												// clear the field only if no newer playback has
												// replaced it.
												final Timer timer = mDurationUpdateTimerWhenPlaying;
												mDurationUpdateTimerWhenPlaying
																														.schedule (new TimerTask ()
																														{

																															@Override
																															public void run ()
																															{
																																table.mDurationPlaying += 1;
																																if (table.mDurationPlaying == table
																																																 .mDuration + 1)
																																{
																																	timer
																																																					 .cancel ();
																																	timer
																																																					 .purge ();
																																	if (mDurationUpdateTimerWhenPlaying == timer)
																																	{
																																		mDurationUpdateTimerWhenPlaying = null;
																																	}
																																	table.mStatus = AudioNotesCompositeTable.Status
																																																					.Idle;
																																}
																																final View view = getView ();
																																if (view != null)
																																{
																																	view
																																							.post (new Runnable ()
																																							{
																																								@Override
																																								public void run ()
																																								{
																																									mAudioContentNotesListAdapter
																																																									.notifyDataSetChanged ();
																																								}
																																							});
																																}
																															}
																														}, 0, 1000);
											}
										}
										break;
									// Playback was already stopped above, so tapping a playing row
									// only refreshes it as Idle.
									case Playing:
										table.mStatus = AudioNotesCompositeTable.Status.Idle;
										mAudioContentNotesListAdapter.notifyDataSetChanged ();
										break;
								}
							}
						}
					});

				}
			}
		}.execute ();
	}

	/**
	 * Shows the empty-state text when true and hides it otherwise; it does nothing before the view
	 * exists.
	 */
	private void refreshNoDataText (boolean isVisible)
	{
		if (getView () != null)
		{
			getView ().findViewById (R.id.no_data_text)
								.setVisibility (isVisible ? View.VISIBLE : View
																							 .GONE);
		}
	}

}
