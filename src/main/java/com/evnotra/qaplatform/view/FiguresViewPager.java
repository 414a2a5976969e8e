/*
 * Keeps multi-touch gestures from turning the page: while two or more pointers are down the pager
 * never intercepts, so a pinch reaches the figure, and single-pointer drags go through ViewPager's
 * usual interception.
 */
package com.evnotra.qaplatform.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for figures. A drag pans a zoomed figure until its edge is reached before it turns the
 * page (ViewPager asks the page's canScrollHorizontally, which TouchImageView answers), and a
 * pinch is left to the figure.
 */
public class FiguresViewPager extends ViewPager {

    public FiguresViewPager(Context context) {
        super(context);
    }

    public FiguresViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A count above one means a pinch, and returning false leaves that event to the child.
        if (ev.getPointerCount() > 1) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
