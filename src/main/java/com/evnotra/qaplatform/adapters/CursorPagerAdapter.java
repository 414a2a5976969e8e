/*
 * Pages through the rows of a cursor, one page for each row. instantiateItem moves the cursor to
 * the page's row, has the subclass make the view with newView and fill it with bindView, then adds
 * it to the pager. Subclasses also have to implement PagerAdapter's isViewFromObject, and the
 * object instantiateItem returns is the page view itself.
 */
package com.evnotra.qaplatform.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter over the rows of a cursor, one page a row, in the manner of CursorAdapter: pages
 * are made by newView and filled by bindView with the cursor moved to the page's row.
 */
public abstract class CursorPagerAdapter extends PagerAdapter {
    protected Context mContext;
    protected Cursor mCursor;

    public CursorPagerAdapter(Context context, Cursor cursor, boolean autoRequery) {
        mContext = context;
        mCursor = cursor;
        // Without auto requery, or with a null cursor, no observer is registered and data changes
        // are not picked up.
        if (cursor != null && autoRequery) {
            // With auto requery the cursor is queried again whenever its data changes.
            cursor.registerContentObserver(new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // A closed cursor is not queried again, and the pager is told of a change only
                    // when requery succeeds.
                    if (!mCursor.isClosed() && mCursor.requery()) {
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getCount() {
        // A null or closed cursor counts as zero pages, so the pager shows nothing.
        return (mCursor != null && !mCursor.isClosed()) ? mCursor.getCount() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A position outside the cursor's rows throws instead of binding a page to the wrong row.
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        // The position goes to newView as well, because the cursor alone does not tell a subclass
        // which page it is building.
        View view = newView(mContext, mCursor, container, position);
        bindView(view, mContext, mCursor);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only removes the view; the cursor is left open, since it belongs to the caller.
        container.removeView((View) object);
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent, int position);

    public abstract void bindView(View view, Context context, Cursor cursor);
}
