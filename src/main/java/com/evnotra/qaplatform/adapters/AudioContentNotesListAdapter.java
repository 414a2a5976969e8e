/*
 * Shows a list of audio notes, where each row displays its creation time and either a numbered
 * name with the total duration or the live state of a recording or playback. Rows reuse their
 * child views through a Holder kept in the view's tag, so the lookups run only when a view is
 * first used. populateView reads the note at the row's position on every bind, so changes to the
 * list handed to the constructor appear on the next redraw.
 */
package com.evnotra.qaplatform.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;
import com.googlecode.fenravia.ILBCAudioRecorder;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AudioContentNotesListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ILBCAudioRecorder mRecorder;
    private Context mContext;
    private List<AudioNotesCompositeTable> mNotes;

    public AudioContentNotesListAdapter(Context context, List<AudioNotesCompositeTable> notes, ILBCAudioRecorder recorder) {
        mContext = context;
        // The list is kept by reference rather than copied, so the caller's later changes to it
        // are what the adapter shows.
        mNotes = notes;
        mInflater = LayoutInflater.from(context);
        mRecorder = recorder;
    }

    @Override
    public int getCount() {
        return mNotes.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions yield null here and -1 from getItemId instead of throwing.
        return (position < mNotes.size() && position >= 0) ? mNotes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return (position < mNotes.size() && position >= 0) ? mNotes.get(position).mId : -1L;
    }

    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.audio_notes_list_item, parent, false);
        }

        // A tag that is not a Holder means the view has not been set up yet, so its children are
        // looked up once and cached in the tag for later binds.
        Object tag = view.getTag();
        Holder holder;
        if (tag == null || !(tag instanceof Holder)) {
            holder = new Holder();
            holder.timeTextView = (TextView) view.findViewById(R.id.time);
            holder.nameTextView = (TextView) view.findViewById(R.id.name);
            holder.viewContentSwitcher = (ViewSwitcher) view.findViewById(R.id.view_state_switcher);
            holder.playbackProgressBar = (ProgressBar) view.findViewById(R.id.progress_playback);
            holder.durationTextView = (TextView) view.findViewById(R.id.duration);
            holder.remainDurationTextView = (TextView) view.findViewById(R.id.remain_duration);
            view.setTag(holder);
        } else {
            holder = (Holder) tag;
        }
        populateView(holder, position);
        return view;
    }

    private void populateView(final Holder holder, int position) {
        final AudioNotesCompositeTable notes = mNotes.get(position);

        holder.timeTextView.setText(DateFormat.getDateTimeInstance().format(new Date(notes.mCreatedAt)));

        switch (notes.mStatus) {
            case Recording:
                holder.nameTextView.setText(mContext.getString(R.string.audio_note_recording));
                holder.viewContentSwitcher.setDisplayedChild(1);
                holder.remainDurationTextView.setText(String.format("%ds", notes.mDuration));
                // While recording, the bar is scaled to the configured maximum recording length,
                // so it fills as the recording nears that limit.
                holder.playbackProgressBar.setMax(mContext.getResources().getInteger(R.integer.config_max_audio_record_duration));
                holder.playbackProgressBar.setProgress((int) notes.mDuration);
                break;

            case Playing:
                holder.nameTextView.setText(mContext.getString(R.string.audio_note_playing));
                holder.viewContentSwitcher.setDisplayedChild(1);
                holder.remainDurationTextView.setText(String.format("%ds", notes.mDurationPlaying));
                holder.playbackProgressBar.setMax((int) notes.mDuration);
                holder.playbackProgressBar.setProgress((int) notes.mDurationPlaying);
                break;

            default:
                // Names count down from the top of the list, e.g. with 5 notes position 0 is
                // number 5 and position 4 is number 1, so the last row in the list always has
                // number 1.
                holder.nameTextView.setText(mContext.getString(R.string.audio_note_number, (mNotes.size() - position)));
                holder.viewContentSwitcher.setDisplayedChild(0);
                holder.durationTextView.setText(String.format("%ds", notes.mDuration));
                break;
        }
    }

    private static final class Holder {
        TextView nameTextView;
        TextView timeTextView;
        TextView durationTextView;
        TextView remainDurationTextView;
        ViewSwitcher viewContentSwitcher;
        ProgressBar playbackProgressBar;
    }
}
