/*
 * Pages a fixed list of bitmaps in a ViewPager, inflating one zoomable image page per position and
 * binding that position's bitmap into it. Each created image view is also kept in an array sized
 * to the bitmap count, so getImageView can reach a page's view by index. instantiateItem inflates
 * the page, binds it, adds it to the pager and records the view; destroyItem only removes the page
 * from the pager.
 */
package com.evnotra.qaplatform.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.view.TouchImageView;

import java.util.List;

public class FiguresPagerAdapter extends PagerAdapter {

    private final static class Holder {
        TouchImageView imageView;
    }

    private List<Bitmap> mBitmaps;
    private final LayoutInflater mInflater;
    /**
     * One slot per bitmap, filled when that position's page is instantiated, so a slot stays null
     * until its page has been created; destroyItem does not clear it.
     */
    private TouchImageView[] mImageViews;
    private Context mContext;

    public FiguresPagerAdapter(Context context, List<Bitmap> bitmaps) {
        mContext = context;
        mBitmaps = bitmaps;
        mInflater = LayoutInflater.from(context);
        mImageViews = new TouchImageView[bitmaps.size()];
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        View view = mInflater.inflate(R.layout.figure_viewpager_item_layout, null);
        Holder h = new Holder();
        h.imageView = (TouchImageView)view.findViewById(R.id.image);
        populateView(h, position);
        ((ViewPager)collection).addView(view, 0);
        mImageViews[position] = h.imageView;

        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public int getCount() {
        return mBitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so reference identity is
        // enough to match them.
        return view == object;
    }

    public TouchImageView getImageView(int index) {
        return mImageViews[index];
    }

    private void populateView(Holder h, int position) {
        h.imageView.setImageBitmap(mBitmaps.get(position));
    }
}
