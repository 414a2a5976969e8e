/*
 * Shows a swipeable set of figures decoded from file paths passed in the intent. onCreate first
 * wires the pager listener that sets the action bar title, then starts a SafeAsyncTask whose call
 * decodes each non-empty path into a Bitmap and skips files that fail to decode. onSuccess hides
 * the progress indicator and creates the adapter, and the start index extra chooses the first page
 * shown. Titles show the figure number counted from 1.
 */
package com.evnotra.qaplatform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.evnotra.qaplatform.adapters.FiguresPagerAdapter;
import com.evnotra.qaplatform.view.FiguresViewPager;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.SafeAsyncTask;

public class FiguresActivity extends QAPlatformBaseActivity {
    private FiguresViewPager mViewPager;

    /**
     * Int extra holding the zero-based index of the first figure; an index at or past the decoded
     * count is ignored.
     */
    public static String EXTRA_FIGURE_START_WITH = "figure_start_with";
    /**
     * String list extra of file paths; without it nothing is decoded and the progress indicator is
     * never hidden.
     */
    public static String EXTRA_FIGURE_PATHS = "figure_path";

    private FiguresPagerAdapter mFiguresPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_figures);
        initActionBar();
        // The page listener is attached before any adapter exists, so the later setCurrentItem
        // call in createViewPagerAdapter updates the title.
        initViewPagerLogic();



        ArrayList<String> paths= this.getIntent()
                .getStringArrayListExtra(EXTRA_FIGURE_PATHS);
        if (paths != null) {
            initViewPagerContentByPaths(paths);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // The up button enabled in initActionBar acts as back.
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    protected void initViewPagerContentByPaths(final ArrayList<String> paths) {
        new SafeAsyncTask<ArrayList<Bitmap>>() {

            @Override
            public ArrayList<Bitmap> call() throws Exception {
                // Empty paths and undecodable files are skipped, so page indices can differ from
                // path indices: paths [a, "", b] give two bitmaps and b becomes page 1.
                ArrayList<Bitmap> arrayOfBitmaps = new ArrayList<Bitmap>();
                try {
                    if (paths != null) {
                        for (String path : paths) {
                            if (!TextUtils.isEmpty(path)) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes at 4 bytes per pixel for full colour with alpha.
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                Bitmap bitmap = BitmapFactory.decodeFile(path,
                                        options);
                                if (bitmap != null) {
                                    arrayOfBitmaps.add(bitmap);
                                }
                            }
                        }

                    }
                } catch (Exception ex) {
                    // An exception ends the loop, but the bitmaps decoded before it are still
                    // returned.
                    ex.printStackTrace();
                }
                return arrayOfBitmaps;
            }

            @Override
            public void onSuccess(ArrayList<Bitmap> arrayOfBitmaps) {
                // The indicator is hidden even when no bitmap was decoded; the pager then gets an
                // adapter with zero pages.
                FiguresActivity.this.findViewById(R.id.progress_indicator)
                        .setVisibility(View.GONE);
                if (arrayOfBitmaps != null) {
                    createViewPagerAdapter(arrayOfBitmaps);
                }
            };
        }.execute();
    }

    private void createViewPagerAdapter(List<Bitmap> bitmaps) {
        mFiguresPagerAdapter = new FiguresPagerAdapter(this, bitmaps);
        mViewPager.setAdapter(mFiguresPagerAdapter);
        // setCurrentIndex
        int startWith = getIntent().getIntExtra(EXTRA_FIGURE_START_WITH, 0);
        // Index 0 sets the title directly because a fresh pager already shows page 0 and fires no
        // selection; e.g. start index 2 with 3 bitmaps scrolls to page 2 and onPageSelected sets
        // title 3, while index 5 with 3 bitmaps leaves page 0 without a title.
        if (startWith < bitmaps.size()) {
            if (startWith == 0) {
                getSupportActionBar().setTitle(
                        getString(R.string.figures_activity_title, 1));
            } else {
                mViewPager.setCurrentItem(startWith);
            }
        }
    }

    private void initViewPagerLogic() {
        mViewPager = (FiguresViewPager) findViewById(R.id.view_pager);
        // Page changes update the title only when the layout provides the pager.
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position,
                        float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // titles are numbered from 1
                    getSupportActionBar().setTitle(
                            getString(R.string.figures_activity_title, position + 1));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
