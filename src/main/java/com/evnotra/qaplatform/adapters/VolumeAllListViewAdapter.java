/*
 * Backs a ListView with a flat sequence of header rows, which carry a title string, and content
 * rows, built by calling clearAll and then addHeader or addItem in display order. mItems holds
 * every row for display, while mContents holds only the content entries, so getContentPosition
 * gives an index among content rows, not a list position. getView picks one of two layouts by row
 * type and reuses a recycled view only when its tag shows the same type. populateView then fills
 * the title, number, colours and markers from the content's snippet, item number, answer status
 * and notes count.
 */
package com.evnotra.qaplatform.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;

import java.util.ArrayList;

public class VolumeAllListViewAdapter extends BaseAdapter{

    public static enum ItemOwningType{
        Header,
        Item,
    }

    public static class ItemHolder{
        public Object owningObject; // ContentCompositeTable or content source string title
        public ItemOwningType type;
        /**
         * Only content rows read this: purchased items get the normal text selector for the title,
         * others light gray; headers store it but never use it.
         */
        boolean isPurchased;
    }

    private static final class Holder {
        TextView titleView;
        TextView countView;
        ImageView notesMarker;
        View answerMarker;
    }

    private ArrayList<ItemHolder> mItems;
    /**
     * Content rows only, kept in the order they were added, and read only by getContentPosition.
     */
    private ArrayList<ContentCompositeTable> mContents;
    private Context mContext;
    private LayoutInflater mInflater;

    public VolumeAllListViewAdapter(Context context){
        super();

        mContext = context;
        mItems = new ArrayList<ItemHolder>();
        mContents = new ArrayList<ContentCompositeTable>();
        mInflater = LayoutInflater.from(context);
    }


    public void clearAll() {
        mItems.clear();
        mContents.clear();
    }

    public void addHeader(String title, boolean isPurchased){
        ItemHolder holder = new ItemHolder();
        holder.owningObject = title;
        holder.type = ItemOwningType.Header;
        holder.isPurchased = isPurchased;

        mItems.add(holder);
    }

    public void addItem(ContentCompositeTable content, boolean isPurchased){
        ItemHolder holder = new ItemHolder();
        holder.owningObject = content;
        holder.type = ItemOwningType.Item;
        holder.isPurchased = isPurchased;

        mItems.add(holder);
        mContents.add(content);
    }

    public int getContentPosition(ContentCompositeTable content){
        // Returns -1 when the content was never added; with duplicates, the first match wins.
        return mContents.indexOf(content);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder item = mItems.get(position);

        View view = convertView;
        if(view == null) {
            switch (item.type) {
                case Header:
                    view = mInflater.inflate(R.layout.title_count_header_list_item_for_content, parent, false);
                    break;
                case Item:
                    view = mInflater.inflate(R.layout.volume_content_list_item_layout, parent, false);
                    break;
            }
        }else{
//            old view is not null
            if(view.getTag() != Boolean.valueOf(item.type == ItemOwningType.Header)){
                switch(item.type){
                    case Header:
                        view = mInflater.inflate(R.layout.title_count_header_list_item_for_content, parent, false);
                        break;
                    case Item:
                        view = mInflater.inflate(R.layout.volume_content_list_item_layout, parent, false);
                        break;
                }
            }
        }

        // A new Holder is filled on every call and not stored, since the view's tag already holds
        // the row type.
        Holder h = new Holder();
        switch(item.type){
            case Header:
                h.titleView = (TextView)view.findViewById(R.id.title);
                h.countView = (TextView)view.findViewById(R.id.count);
                break;
            case Item:
                h.titleView = (TextView)view.findViewById(R.id.title);
                // In content rows the count view shows the item number and is found under the
                // position id.
                h.countView = (TextView)view.findViewById(R.id.position);
                h.answerMarker = view.findViewById(R.id.answer_marker);
                h.notesMarker = (ImageView)view.findViewById(R.id.notes_icon);
                break;
        }

        // Records the row type so the next recycling check in getView can tell whether this view
        // fits.
        view.setTag(item.type == ItemOwningType.Header);

        populateView(h, position);

        return view;
    }

    private void populateView(Holder h, int position) {
        ItemHolder item = mItems.get(position);
        switch(item.type){
            case Header:
                String title = (String)item.owningObject;
                h.titleView.setText(title);
                // Headers clear the count text, so a header row never shows a count even though
                // its layout has a count view.
                h.countView.setText(null);
                break;
            case Item:
                ContentCompositeTable content = (ContentCompositeTable)item.owningObject;
                // The notes icon shows only when the content has at least one note.
                h.notesMarker.setVisibility(content.mNotesCount > 0 ? View.VISIBLE : View.GONE);
                if(item.isPurchased){
                    h.titleView.setTextColor(mContext.getResources().getColorStateList(R.color.black_text_selector));
                }else{
                    h.titleView.setTextColor(mContext.getResources().getColor(R.color.lighter_gray));
                }

                // A non-empty snippet is rendered as HTML in place of the title; a null or empty
                // snippet falls back to the plain mTitle.
                if(!TextUtils.isEmpty(content.mSnippet)){
                    h.titleView.setText(Html.fromHtml(content.mSnippet));
                }else{
                    h.titleView.setText(content.mTitle);
                }
                h.countView.setText(String.format("%d", content.mItemNum));
                // status: 0 not answered, 1 correct, -1 incorrect
                if(content.mStatus == ContentCompositeTable.NEVER_TRIED_ANSWER_MARKER){
                    h.countView.setTextColor(mContext.getResources().getColorStateList(R.color.black_text_selector));
                }else{
                    h.countView.setTextColor(Color.WHITE);
                }

                if(content.mStatus == ContentCompositeTable.CORRECT_ANSWER_MARKER){
                    h.answerMarker.setBackgroundResource(R.drawable.brand_green_circle);
                }else if(content.mStatus == ContentCompositeTable.INCORRECT_ANSWER_MARKER){
                    h.answerMarker.setBackgroundResource(R.drawable.brand_red_circle);
                }else{
                    // setBackground exists only from API 16, so older releases use
                    // setBackgroundDrawable; either branch removes the marker background for any
                    // status other than correct or incorrect.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        h.answerMarker.setBackgroundDrawable(null);
                    } else {
                        h.answerMarker.setBackground(null);
                    }
                }

                break;
        }
    }
}
