/*
 * Abstract base screen listing starred content. On every resume it shows a progress view and
 * queries the content table on a background task. It then shows the result in a cursor adapter,
 * toggles the no-data text and puts the item count in the subtitle. Taps pass the list position to
 * openContentDetailActivity, which does nothing here.
 */
package com.evnotra.qaplatform;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnotra.qaplatform.adapters.VolumeAllListViewCursorAdapter;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.flurry.FlurryLogger;

import roboguice.util.SafeAsyncTask;

public abstract class ContentFavoritesActivity extends QAPlatformBaseActivity
{
    private VolumeAllListViewCursorAdapter mFavoritesListViewAdapter;
    private ListView mFavoritesContentListView;
    /**
     * id is also selected as _id because CursorAdapter requires an _id column.
     */
    private QueryBuilder mSelectQuery = new QueryBuilder()
            .select("id as _id, id, title, status, item_num")
            .from("content")
            .where("starred=1")
            .orderBy("item_num asc");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_favorites);

        FlurryLogger.logOpenFavorites();

        initValues();

        initActionBar();

        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so stars changed on other screens show up when returning here.
        initFavoritesContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFavoritesListViewAdapter != null) {
            // changeCursor(null) closes the cursor the adapter holds.
            mFavoritesListViewAdapter.changeCursor(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Favorites screen has no menu
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed;
        switch (item.getItemId()) {
            case android.R.id.home:
				onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void initValues()
    {
    }

    private void initLayout()
    {
    }

    private void initActionBar()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setAppTitle(getString(R.string.favorites_activity_title), null);
    }

    private void initFavoritesContent()
    {
        // The list view and its click listener are set up only once. Later resumes only rerun the
        // query.
        if(mFavoritesContentListView==null) {
            mFavoritesContentListView = (ListView)findViewById(R.id.list);
            mFavoritesContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the list position, not the row id. Subclasses decide what to open.
                    openContentDetailActivity(position);
                }
            });
        }

        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new SafeAsyncTask<Cursor>() {
            @Override
            public Cursor call() throws Exception {

                Cursor cursor = null;
                try
                {
                    cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(mSelectQuery.result(), null);
                    // Moving to the first row runs the query here, off the UI thread, instead of
                    // when the adapter first reads it.
                    cursor.moveToFirst();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();

                    if (cursor != null)
                    {
                        cursor.close();
                    }
                    // a closed cursor must not reach the adapter
                    cursor = null;
                }
                return cursor;
            }

            @Override
            public void onSuccess(Cursor cursor) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                // A null cursor, meaning the query failed, is shown the same as an empty result.
                refreshNoDataText(cursor != null ? (cursor.getCount()==0) : true);

                if (cursor != null) {
                    if (mFavoritesListViewAdapter == null)
                    {
                        mFavoritesListViewAdapter = new VolumeAllListViewCursorAdapter(ContentFavoritesActivity.this,R.layout.volume_content_list_item_layout,cursor, false);
                        mFavoritesContentListView.setAdapter(mFavoritesListViewAdapter);
                    }
                    else
                    {
                        // Swapping with changeCursor closes the cursor from the previous resume.
                        mFavoritesListViewAdapter.changeCursor(cursor);
                    }

                    // Exactly one row uses the singular subtitle. Any other count, including 0,
                    // uses the plural string; for example, 3 rows format it with 3.
                    if (cursor.getCount() == 1)
                    {
                        setAppTitle(getString(R.string.favorites_activity_title), getString(R.string.content_detail_activity_subtitle_single));
                    }
                    else
                    {
                        setAppTitle(getString(R.string.favorites_activity_title), getString(R.string.content_detail_activity_subtitle_plural, cursor.getCount()));
                    }
                }
            }
        }.execute();
    }


    private void refreshNoDataText(boolean isNoData)
    {
        findViewById(R.id.no_data_text).setVisibility(isNoData ? View.VISIBLE : View.GONE);
    }

    /**
     * Default does nothing, so taps have no effect unless a subclass overrides it.
     */
    protected void openContentDetailActivity(int startPosition)
    {

    }

    private void setAppTitle(String title, String subtitle)
    {
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subtitle);
    }
}
