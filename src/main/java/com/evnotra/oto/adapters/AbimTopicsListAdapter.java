/*
 * Turns a list of ABIM topic rows into ListView rows, picking one of three layouts per row from
 * its topic numbering. getView classifies the row, reuses the recycled view only when its tag
 * records the same row kind, and then binds title and count through populateView. setData swaps
 * the held list by reference and triggers a redraw.
 */
package com.evnotra.oto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnotra.oto.R;
import com.evnotra.oto.db.table.AbimTopicCompositeTable;

import java.util.List;

public class AbimTopicsListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<AbimTopicCompositeTable> mTopics;

    /**
     * Row kind, kept as the view tag so a recycled view can be matched to the row it is about to
     * show.
     */
    private enum ItemType {
        Header,
        SubHeader,
        Item;
    }

    private static final class Holder {
        TextView titleView;
        TextView countView;
    }

    public AbimTopicsListAdapter(Context context, List<AbimTopicCompositeTable> objects) {
        mTopics = objects;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<AbimTopicCompositeTable> objects) {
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
        AbimTopicCompositeTable topic = mTopics.get(position);

        ItemType itemType;

        // A zero sub-topic number means Header; otherwise a zero sub-sub-topic number means
        // SubHeader. Example: sub 3, sub-sub 0 gives SubHeader, while a -1 left by a missing
        // column is not zero and falls through to Item.
        if (topic.mSubTopicNum == 0) {
            itemType = ItemType.Header;
        } else if (topic.mSubSubTopicNum == 0) {
            itemType = ItemType.SubHeader;
        } else {
            itemType = ItemType.Item;
        }

        View view = convertView;
        if (view == null) {
            switch (itemType) {
                case Header:
                    view = mInflater.inflate(R.layout.title_count_header_list_item,
                            parent, false);

                    break;
                case SubHeader:
                    view = mInflater.inflate(R.layout.title_count_sub_list_item,
                            parent, false);

                    break;
                case Item:
                    view = mInflater.inflate(R.layout.title_count_sub_sub_list_item,
                            parent, false);

                    break;
            }
        } else {
            // A recycled view of another kind has the wrong layout, so a new one is inflated
            // rather than rebound.
            ItemType tagItemType = (ItemType) view.getTag();
            if (tagItemType != itemType) {
                switch (itemType) {
                    case Header:
                        view = mInflater.inflate(R.layout.title_count_header_list_item,
                                parent, false);

                        break;
                    case SubHeader:
                        view = mInflater.inflate(R.layout.title_count_sub_list_item,
                                parent, false);

                        break;
                    case Item:
                        view = mInflater.inflate(R.layout.title_count_sub_sub_list_item,
                                parent, false);

                        break;
                }
            }
        }

        // Every layout used here must have title and count views. The holder is rebuilt on each
        // call because the tag slot holds the row kind instead.
        final Holder h = new Holder();
        h.titleView = (TextView) view.findViewById(R.id.title);
        h.countView = (TextView) view.findViewById(R.id.count);

        view.setTag(itemType);

        populateView(h, position);

        return view;
    }

    private void populateView(Holder h, int position) {
        final AbimTopicCompositeTable topic = mTopics.get(position);

        h.titleView.setText(topic.mTitle);
        // String.format uses the default locale, so the digits follow that locale.
        h.countView.setText(String.format("%d", topic.mCount));
    }
}
