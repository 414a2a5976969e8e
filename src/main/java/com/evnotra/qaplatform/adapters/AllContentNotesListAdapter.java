/*
 * Backs a single list that mixes section headers, text notes and audio notes, each row kept as an
 * ItemHolder tagged with its kind. Callers clear the list and append rows in display order through
 * addHeader and the two addItem overloads. getView picks one of three layouts from the row's kind
 * and stores that kind in the view's tag, so a recycled view is reused only for a row of the same
 * kind. populateView then fills the row from the stored object and number, and for audio rows it
 * also reflects recording and playback state.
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
import com.evnotra.qaplatform.db.table.NotesCompositeTable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AllContentNotesListAdapter extends BaseAdapter {
    /**
     * Row kinds; each value selects both the layout inflated in getView and the branch taken in
     * populateView.
     */
    public enum ItemOwningType {
        Header,
        Text,
        Audio,
    }

    /**
     * One list row: owningObject is a String for Header, a NotesCompositeTable for Text and an
     * AudioNotesCompositeTable for Audio, and populateView casts it according to type.
     */
    public static class ItemHolder {
        public Object owningObject;
        public ItemOwningType type;
        /**
         * Number shown in the row's position field; header rows leave it at 0 and never display
         * it.
         */
        public long number;
    }

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<ItemHolder> mItems;

    public AllContentNotesListAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<ItemHolder>();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Only empties the backing list; it does not notify the list view, so the caller must do that
     * once new rows have been appended.
     */
    public void clearAll() {
        mItems.clear();
    }

    /**
     * Rows appear in insertion order, e.g. addHeader then addItem(audio, 1) then addItem(text, 2)
     * yields header, audio and text at positions 0, 1 and 2.
     */
    public void addHeader(String header) {
        ItemHolder oneHolder = new ItemHolder();

        oneHolder.owningObject = header;
        oneHolder.type = ItemOwningType.Header;

        mItems.add(oneHolder);
    }

    public void addItem(AudioNotesCompositeTable table, long num) {
        ItemHolder oneHolder = new ItemHolder();

        oneHolder.owningObject = table;
        oneHolder.type = ItemOwningType.Audio;
        oneHolder.number = num;

        mItems.add(oneHolder);
    }

    public void addItem(NotesCompositeTable table, long num) {
        ItemHolder oneHolder = new ItemHolder();

        oneHolder.owningObject = table;
        oneHolder.type = ItemOwningType.Text;
        oneHolder.number = num;

        mItems.add(oneHolder);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * Every row reports id 0, so ids cannot be used to tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Lets callers learn the kind of the row at a position, so they know how to cast the object
     * returned by getItem.
     */
    public ItemOwningType getItemType(int position) {
        return mItems.get(position).type;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position).owningObject;
    }

    /**
     * A recycled view is kept only when its tag equals the row's kind; a null view or one tagged
     * with another kind is replaced by a fresh inflation of the matching layout.
     */
    @Override
    public View getView(int position, View view, final ViewGroup parent) {
        final ItemHolder oneHolder = mItems.get(position);
        View retVal = view;

        if (retVal == null) {
            switch (oneHolder.type) {
                case Header:
                    retVal = mInflater.inflate(R.layout.title_count_header_list_item_for_content, parent, false);
                    break;

                case Audio:
                    retVal = mInflater.inflate(R.layout.all_audio_notes_list_item, parent, false);
                    break;

                case Text:
                    retVal = mInflater.inflate(R.layout.all_notes_list_item_layout, parent, false);
                    break;
            }
        } else if (retVal.getTag() != oneHolder.type) {
            // View already exists in the convertView but is of a different type.
            switch (oneHolder.type) {
                case Header:
                    retVal = mInflater.inflate(R.layout.title_count_header_list_item_for_content, parent, false);
                    break;

                case Audio:
                    retVal = mInflater.inflate(R.layout.all_audio_notes_list_item, parent, false);
                    break;

                case Text:
                    retVal = mInflater.inflate(R.layout.all_notes_list_item_layout, parent, false);
                    break;
            }
        }

        // A fresh Holder is built on every call. Child views are looked up each time instead of
        // being cached in the tag, because the tag holds the row's type.
        Holder holder = new Holder();

        // Child lookups depend on the layout: Text rows show their number in the view with id
        // position, while Header rows use title and count.
        switch (oneHolder.type) {
            case Header:
                holder.titleView = (TextView) retVal.findViewById(R.id.title);
                holder.countView = (TextView) retVal.findViewById(R.id.count);
                break;

            case Audio:
                holder.countView = (TextView) retVal.findViewById(R.id.position);
                holder.timeTextView = (TextView) retVal.findViewById(R.id.time);
                holder.viewContentSwitcher = (ViewSwitcher) retVal.findViewById(R.id.view_state_switcher);
                holder.playbackProgressBar = (ProgressBar) retVal.findViewById(R.id.progress_playback);
                holder.durationTextView = (TextView) retVal.findViewById(R.id.duration);
                holder.remainDurationTextView = (TextView) retVal.findViewById(R.id.remain_duration);
                break;

            case Text:
                holder.titleView = (TextView) retVal.findViewById(R.id.title);
                holder.countView = (TextView) retVal.findViewById(R.id.position);
                break;
        }

        // The tag records which layout this view holds, which is the only check getView applies
        // when the view comes back for reuse.
        retVal.setTag(oneHolder.type);
        populateView(holder, position);

        return retVal;
    }

    /**
     * Header rows clear their count text, so no number from an earlier use of the view remains
     * visible.
     */
    private void populateView(final Holder holder, int position) {
        final ItemHolder oneHolder = mItems.get(position);
        switch (oneHolder.type) {
            case Header:
                final String title = (String) oneHolder.owningObject;
                holder.titleView.setText(title);
                holder.countView.setText(null);
                break;

            case Audio:
                // String.format with "%d" follows the default locale, e.g. number 3 is shown as
                // "3".
                holder.countView.setText(String.format("%d", oneHolder.number));
                final AudioNotesCompositeTable notes = (AudioNotesCompositeTable) oneHolder.owningObject;
                holder.timeTextView.setText(DateFormat.getDateTimeInstance().format(new Date(notes.mCreatedAt)));
                // Recording and Playing switch to the second child of the ViewSwitcher, which
                // holds the progress views; every other status shows the first child with the
                // total duration.
                switch (notes.mStatus) {
                    case Recording:
                        holder.viewContentSwitcher.setDisplayedChild(1);
                        // While recording, the elapsed duration is written, but the progress bar's
                        // max and progress are not set here.
                        holder.remainDurationTextView.setText(String.format("%ds", notes.mDuration));
                        break;

                    case Playing:
                        holder.viewContentSwitcher.setDisplayedChild(1);
                        holder.remainDurationTextView.setText(String.format("%ds", notes.mDurationPlaying));
                        // Playback progress is the played duration over the total duration, e.g.
                        // 12 of 30 fills the bar 40 percent; both values are narrowed to int.
                        holder.playbackProgressBar.setMax((int) notes.mDuration);
                        holder.playbackProgressBar.setProgress((int) notes.mDurationPlaying);
                        break;

                    default:
                        holder.viewContentSwitcher.setDisplayedChild(0);
                        holder.durationTextView.setText(String.format("%ds", notes.mDuration));
                        break;
                }
                break;

            case Text:
                final NotesCompositeTable notesText = (NotesCompositeTable) oneHolder.owningObject;
                holder.titleView.setText(notesText.mNote);
                holder.countView.setText(String.format("%d", oneHolder.number));
                break;
        }
    }

    private static final class Holder {
        TextView titleView;
        TextView countView;

        TextView timeTextView;
        TextView durationTextView;
        TextView remainDurationTextView;
        ViewSwitcher viewContentSwitcher;
        ProgressBar playbackProgressBar;
    }
}
