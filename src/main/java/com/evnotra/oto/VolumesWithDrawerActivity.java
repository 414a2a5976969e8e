/*
 * Launcher screen. onCreate caches the volume row height, builds the drawer and, for a stored
 * session, starts one sync. onResume reloads the volumes on a background task into a cursor-backed
 * list each time. The drawer starts favorites, all notes or the login screen; a successful login
 * starts a sync. The login token and user object id in ChestSharedPreferencesStorage decide
 * whether a session exists.
 */
package com.evnotra.oto;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evnotra.oto.leveraged.activity.OTOLoginActivity;
import com.evnotra.oto.leveraged.storage.ChestSharedPreferencesStorage;
import com.evnotra.oto.leveraged.sync.SyncService;
import com.evnotra.qaplatform.AllContentNotesActivity;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.QAPlatformBaseActivity;
import com.evnotra.qaplatform.adapters.VolumeListViewAdapter;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.VolumeTable;
import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.utils.FlagsManager;
import com.evnotra.qaplatform.utils.StaticHelper;

import roboguice.util.SafeAsyncTask;

/**
 * Launcher: the volumes with their progress; the drawer opens favorites, all notes and login.
 */
public class VolumesWithDrawerActivity extends QAPlatformBaseActivity {

    /** Read and cleared by OTOLoginActivity, which then shows the "please note" dialog. */
    public static boolean sIsNeedToShowPleaseNoteDialog = false;

    /**
     * Request code matched in onActivityResult to tell a login result from other results.
     */
    private static final int REQUEST_LOGIN = 1;
    /**
     * These positions must follow the order of the three strings given to the drawer adapter in
     * initDrawer.
     */
    private static final int DRAWER_FAVORITES = 0;
    private static final int DRAWER_ALL_NOTES = 1;
    private static final int DRAWER_LOGIN = 2;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mVolumesListView;
    private VolumeListViewAdapter mVolumesAdapter;

    /**
     * Aliases id to _id, the column name Android's cursor adapters use for row ids; the click
     * listener passes the row id as the volume id.
     */
    private final QueryBuilder mSelectQuery = new QueryBuilder()
            .select("id as _id, *")
            .from(VolumeTable.TABLE_NAME)
            .orderBy("position asc");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volumes_with_drawer);

        // Cached before loadVolumes builds the adapter, which is given the cached value.
        StaticHelper.setCachedVolumeCellHeight(getResources().getDimensionPixelSize(R.dimen.volume_list_cell_height));

        initDrawer();

        mVolumesListView = (ListView) findViewById(R.id.list);
        mVolumesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VolumesWithDrawerActivity.this, VolumeDetailActivity.class);
                intent.putExtra(VolumeDetailActivity.EXTRA_VOLUME_ID, id);
                startActivity(intent);
            }
        });

        // One sync per install once a session is stored.
        ChestSharedPreferencesStorage storage = ChestSharedPreferencesStorage.getInstance();
        // The flag is set right after startSync, so later launches skip this even if that sync
        // does not finish. With no session nothing is set, and the first launch after a login
        // still syncs once.
        if (isSessionStored() && !storage.isPurchasesUploadedOnStart()) {
            SyncService.startSync(this);
            storage.setPurchasesUploadedOnStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so the progress bars show answers given on other screens.
        loadVolumes();
    }

    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.favorites_activity_title), getString(R.string.action_all_notes), getString(R.string.login)}));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                openDrawerEntry(position);
            }
        });

        FlagsManager flags = FlagsManager.getInstance(this);
        // When the flags hide the drawer, the home button is hidden and the drawer is locked
        // closed so it cannot be swiped open.
        getSupportActionBar().setDisplayHomeAsUpEnabled(flags.isShowDrawer());
        if (!flags.isShowDrawer()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (flags.isFirstLaunch()) {
            // Shown once so the user finds it.
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        // Cleared on every launch, even when the drawer is hidden, so the automatic opening
        // happens at most once.
        flags.setNotFirstLaunchAnymore();
    }

    private void openDrawerEntry(int position) {
        switch (position) {
            case DRAWER_FAVORITES:
                startActivity(new Intent(this, ContentFavoritesActivity.class));
                break;
            case DRAWER_ALL_NOTES:
                startActivity(new Intent(this, AllContentNotesActivity.class));
                break;
            case DRAWER_LOGIN:
                FlurryLogger.logOpenLogin();
                // Without a session, sync is off: the login screen says so.
                sIsNeedToShowPleaseNoteDialog = !isSessionStored();
                startActivityForResult(new Intent(this, OTOLoginActivity.class), REQUEST_LOGIN);
                break;
        }
    }

    private boolean isSessionStored() {
        ChestSharedPreferencesStorage storage = ChestSharedPreferencesStorage.getInstance();
        // A session needs both values; a token without a user object id counts as no session.
        return storage.getLoginToken() != null && storage.getLoginUserObjectId() != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login, or a result for another request, starts no sync.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            SyncService.startSync(this);
        }
    }

    private void loadVolumes() {
        // Shown on every reload; onFinally hides it whether the query succeeded or failed.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new SafeAsyncTask<Cursor>() {
            @Override
            public Cursor call() throws Exception {
                Cursor cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(mSelectQuery.result(), null);
                // Runs the query here, off the UI thread.
                cursor.moveToFirst();
                return cursor;
            }

            @Override
            protected void onException(Exception e) {
                // On failure the list keeps the cursor it already had.
                e.printStackTrace();
            }

            @Override
            protected void onFinally() {
                findViewById(R.id.progress).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(Cursor cursor) {
                // The first load creates the adapter; every later resume swaps the new cursor into
                // it.
                if (mVolumesAdapter == null) {
                    mVolumesAdapter = new VolumeListViewAdapter(VolumesWithDrawerActivity.this, cursor, false,
                            StaticHelper.getCachedVolumeCellHeight());
                    mVolumesListView.setAdapter(mVolumesAdapter);
                } else {
                    mVolumesAdapter.changeCursor(cursor);
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null takes the last cursor out of the adapter when the screen is destroyed.
        if (mVolumesAdapter != null) {
            mVolumesAdapter.changeCursor(null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after the activity's state is restored so the toggle icon matches whether the drawer
        // is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button and opens or closes the drawer; any other item goes
        // to the base class.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
