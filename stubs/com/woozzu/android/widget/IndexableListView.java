// Stand-in for the woozzu IndexableListView widget (not served by any registry): a ListView that,
// with fast scroll on, draws a letter index down its right edge from the adapter's SectionIndexer
// sections; touching a letter jumps to the first row of that section. setShrinked makes the index
// letters smaller for when the list shows in less height.
package com.woozzu.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Draws the section labels over the finished list, one per equal-height cell in a 20dp strip, and
 * rereads the sections from the adapter on every draw and touch. Touches in that strip are
 * intercepted. A gesture that begins there stays on the index, selecting by height, until the
 * finger lifts or the gesture is cancelled, even if it drags out of the strip.
 */
public class IndexableListView extends ListView {
    private boolean mIndexEnabled = false;
    private boolean mShrinked = false;
    private boolean mIndexing = false;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setWillNotDraw(false);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIndexEnabled = enabled;
        invalidate();
    }

    @Override
    public boolean isFastScrollEnabled() {
        return mIndexEnabled;
    }

    public void setShrinked(boolean shrinked) {
        mShrinked = shrinked;
        invalidate();
    }

    public boolean isShrinked() {
        return mShrinked;
    }

    private Object[] getSections() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
    }

    private float indexWidth() {
        return 20 * mDensity;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = getSections();
        if (!mIndexEnabled || sections == null || sections.length == 0) return;
        float cell = (float) getHeight() / sections.length;
        mPaint.setTextSize(Math.min(cell, (mShrinked ? 10 : 14) * mDensity));
        float x = getWidth() - indexWidth() / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), x, cell * i + (cell + mPaint.getTextSize()) / 2, mPaint);
        }
    }

    /** The section under a y coordinate of the index strip, or -1 outside it. */
    public int getSectionAt(float x, float y) {
        Object[] sections = getSections();
        if (!mIndexEnabled || sections == null || sections.length == 0 || x < getWidth() - indexWidth()) return -1;
        int section = (int) (y * sections.length / Math.max(1, getHeight()));
        return Math.max(0, Math.min(sections.length - 1, section));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getSectionAt(ev.getX(), ev.getY()) >= 0) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mIndexing = getSectionAt(ev.getX(), ev.getY()) >= 0;
        }
        if (mIndexing) {
            Object[] sections = getSections();
            int section = (int) (ev.getY() * sections.length / Math.max(1, getHeight()));
            section = Math.max(0, Math.min(sections.length - 1, section));
            setSelection(((SectionIndexer) getAdapter()).getPositionForSection(section));
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mIndexing = false;
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
