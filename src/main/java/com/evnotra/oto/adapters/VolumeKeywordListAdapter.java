/*
 * Lists a volume's keywords with their item counts and gives the list fast scrolling by letter.
 * setData stores the list and rebuilds two parallel lists, the section letters and the position
 * where each section starts; the SectionIndexer methods answer from these. Call setData, not a
 * direct list change, so the sections stay in step with the rows.
 */
package com.evnotra.oto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.evnotra.oto.R;
import com.evnotra.oto.db.table.KeywordCompositeTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyword rows (keyword and its item count) of a volume, sorted by keyword. The sections for the
 * indexable list are the distinct first letters of the keywords, in list order.
 */
public class VolumeKeywordListAdapter extends BaseAdapter implements SectionIndexer {
    private LayoutInflater mInflater;
    private List<KeywordCompositeTable> mKeywords;
    /**
     * mSections.get(i) starts at row mSectionPositions.get(i); both lists always have the same
     * length.
     */
    private ArrayList<String> mSections = new ArrayList<String>();
    private ArrayList<Integer> mSectionPositions = new ArrayList<Integer>();

    public VolumeKeywordListAdapter(Context context, List<KeywordCompositeTable> objects) {
        mInflater = LayoutInflater.from(context);
        setData(objects);
    }

    public void setData(List<KeywordCompositeTable> objects) {
        mKeywords = objects;
        mSections.clear();
        mSectionPositions.clear();
        for (int i = 0; i < objects.size(); i++) {
            String keyword = objects.get(i).mKeyword;
            // A null or empty keyword falls under "#". Letters are uppercased, so "apple" and
            // "Avocado" share section "A".
            String letter = keyword == null || keyword.isEmpty() ? "#" : keyword.substring(0, 1).toUpperCase();
            // Only a letter different from the previous row's letter opens a section. Example:
            // Apple, avocado, Banana, cherry gives sections A, B, C starting at 0, 2, 3. An
            // unsorted list would repeat letters.
            if (mSections.isEmpty() || !mSections.get(mSections.size() - 1).equals(letter)) {
                mSections.add(letter);
                mSectionPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mKeywords.size();
    }

    @Override
    public Object getItem(int position) {
        return mKeywords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the keyword row's id, not its position.
        return mKeywords.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.title_count_list_item, parent, false);
        KeywordCompositeTable keyword = mKeywords.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(keyword.mKeyword);
        ((TextView) view.findViewById(R.id.count)).setText(String.format("%d", keyword.mCount));
        return view;
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // With no keywords there are no sections, and any section maps to row 0.
        if (mSectionPositions.isEmpty()) return 0;
        // Out-of-range sections are clamped: with starts 0, 2, 3, section 5 maps to row 3 and
        // section -1 to row 0.
        return mSectionPositions.get(Math.max(0, Math.min(section, mSectionPositions.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        // Moves forward while the next section starts at or before the position. With starts 0, 2,
        // 3: position 1 gives 0, position 2 gives 1, position 3 gives 2.
        while (section + 1 < mSectionPositions.size() && mSectionPositions.get(section + 1) <= position) {
            section++;
        }
        return section;
    }
}
