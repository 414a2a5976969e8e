/*
 * Adapts a list of ACCP topic rows for a ListView with two row layouts: a header for rows whose
 * sub-topic number is zero and a plain row for all others. getView reuses a recycled view only if
 * its Boolean tag matches the row's header flag, re-inflates otherwise, and then fills title and
 * count via populateView. setData replaces the held list and asks the list to redraw.
 */
package com.evnotra.oto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnotra.oto.R;
import com.evnotra.oto.db.table.AccpTopicCompositeTable;

import java.util.List;

public class AccpTopicsListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<AccpTopicCompositeTable> mTopics;

    private static final class Holder {
        TextView titleView;
        TextView countView;
    }

    public AccpTopicsListAdapter(Context context, List<AccpTopicCompositeTable> objects) {
        mTopics = objects;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<AccpTopicCompositeTable> objects) {
        mTopics = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTopics.size();
    }

    @Override
    public Object getItem(int position) {
        return mTopics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mTopics.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccpTopicCompositeTable topic = mTopics.get(position);

        View view = convertView;
        if (view == null) {
            // A sub-topic number of -1, left when the column is missing, is treated as a plain
            // row, not a header.
            if (topic.mSubTopicNum == 0) {
                view = mInflater.inflate(R.layout.title_count_header_list_item,
                                         parent,
                                         false);
            } else {
                view = mInflater.inflate(R.layout.title_count_list_item,
                                         parent,
                                         false);
            }
        } else if (view.getTag() != Boolean.valueOf(topic.mSubTopicNum == 0)) {
            if (topic.mSubTopicNum == 0) {
                view = mInflater.inflate(R.layout.title_count_header_list_item,
                                         parent,
                                         false);
            } else {
                view = mInflater.inflate(R.layout.title_count_list_item,
                                         parent,
                                         false);
            }
        }

        final Holder h = new Holder();
        h.titleView = (TextView) view.findViewById(R.id.title);
        h.countView = (TextView) view.findViewById(R.id.count);

        // The tag records whether the row is a header for the next recycling check. It is set on
        // every call because the view may have just been inflated.
        view.setTag(Boolean.valueOf(topic.mSubTopicNum == 0));

        populateView(h, position);

        return view;
    }

    private void populateView(Holder h, int position) {
        final AccpTopicCompositeTable topic = mTopics.get(position);

        h.titleView.setText(topic.mTitle);
        h.countView.setText(String.format("%d", topic.mCount));
    }
}
