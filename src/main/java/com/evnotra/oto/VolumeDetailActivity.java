/*
 * Shows one volume's content in two swipeable pages: a list of all items grouped under a header
 * per set, and an indexed keyword list. onCreate loads the volume row for the id in the launching
 * intent on a background task, and only after it succeeds are the values, action bar, caption,
 * tabs and pager built, in that order. Each data refresh runs a SQLite query off the UI thread and
 * fills the page's adapter on the UI thread. The action-bar search reruns both queries after a 400
 * ms pause in typing. One shared scroll listener slides the tab strip's top margin between zero
 * and the caption height, which hides or shows the caption.
 */
package com.evnotra.oto;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnotra.oto.adapters.VolumeKeywordListAdapter;
import com.evnotra.oto.db.table.KeywordCompositeTable;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.QAPlatformBaseActivity;
import com.evnotra.qaplatform.adapters.VolumeAllListViewAdapter;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.db.table.PurchasesTable;
import com.evnotra.qaplatform.db.table.VolumeTable;
import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.utils.PlatformConfigurator;
import com.evnotra.qaplatform.utils.StaticHelper;
import com.evnotra.qaplatform.view.TabIndicator;
import com.evnotra.qaplatform.view.VolumeProgressComplexView;
import com.woozzu.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.util.SafeAsyncTask;

/**
 * Screen for a single volume. Fields stay null until the volume loads and the pager builds its
 * pages, so most methods check them before use.
 */
public class VolumeDetailActivity extends QAPlatformBaseActivity {
    /**
     * Tab tags. PAGE_INDICATOR_MATCHER maps each tag to its pager index, and its size of 2 also
     * sets the pager's page count and offscreen limit.
     */
    private static final String TAB_INDICATOR_ALL = "ALL";
    private static final String TAB_INDICATOR_KEYWORDS = "KEYWORDS";
    private static final int PAGE_ALL = 0;
    private static final int PAGE_KEYWORDS = 1;
    private static final HashMap<String, Integer> PAGE_INDICATOR_MATCHER = new HashMap<String, Integer>();

    private static final int TABS_ANIMATION_DURATION = 300;
    private static final int KEYBOARD_ANIMATION_DURATION = 200;
    /**
     * Column list for the unfiltered content query. id is also exposed as _id, and notes_count
     * adds two correlated counts for each row c. For example, 2 text notes and 1 audio note give
     * 3. It depends on the table being aliased as c in the FROM clause.
     */
    private static final String SELECT_CONTENT = "id as _id, id, title, status, set_num, item_num, book_volume, volume_id, ((SELECT count(*) from notes where content_id=c.id) + (SELECT count(*) from audio_notes where content_id=c.id)) as notes_count";

    static {
        PAGE_INDICATOR_MATCHER.put(TAB_INDICATOR_ALL, PAGE_ALL);
        PAGE_INDICATOR_MATCHER.put(TAB_INDICATOR_KEYWORDS, PAGE_KEYWORDS);
    }

    /**
     * Intent extra holding the volume id. onCreate reads it as a long and uses -1 when it is
     * absent.
     */
    public static String EXTRA_VOLUME_ID = "extra_volume_id";

    /**
     * Null until the background lookup in onCreate succeeds. onResume and the progress and
     * subtitle code test it to tell whether setup has happened.
     */
    private VolumeTable mCurrentVolume;
    private long mCurrentVolumeId;

    private TabHost mTabs;
    private ListView mVolumeAllContentListView;
    private IndexableListView mVolumeKeywordListView;
    private VolumeProgressComplexView mVolumeProgressView;
    private ViewPager mViewPager;

    private LayoutInflater mInflater;

    private View mVolumeAllContentView;
    private ProgressBar mVolumeAllContentListViewProgressView;
    private View mVolumeKeywordView;
    private ProgressBar mVolumeKeywordListViewProgressView;

    private FrameLayout mCaptionContainer;

    private ViewPagerAdapter mViewPagerAdapter;
    private VolumeAllListViewAdapter mVolumeAllListViewAdapter;
    private ArrayList<ContentCompositeTable> mAllContent;
    private VolumeKeywordListAdapter mVolumeKeywordListAdapter;

    /**
     * Pixel thresholds, from dimension resources, that a single scroll delta must exceed before
     * the tab strip animates. Down applies to positive deltas and up to negative ones. Both are 0
     * until initValues runs.
     */
    private int mListThresholdScrollDeltaDown;
    private int mListThresholdScrollDeltaUp;


    private SearchView mSearchView;
    private MenuItem mSearchMenuItem;
    /**
     * Last query that was actually run. Starting at "" means that collapsing the search before any
     * query was run does no work.
     */
    private String mLastSearchQuery = "";
    /**
     * Debounce timer for search typing. It is replaced on every keystroke so only the newest
     * pending search can fire.
     */
    private Timer mSearchTimer;


    /**
     * Created on the thread that builds the activity. Runnables posted to it run on the main
     * thread, including those posted from the search timer's thread.
     */
    private Handler mHandler = new Handler();

    /**
     * One listener instance serves both lists, so the scroll history and animation latch it keeps
     * are shared. onPageSelected attaches it to one list at a time.
     */
    private CommonOnScrollListener mCommonListScrollListener = new CommonOnScrollListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_detail);

        mInflater = LayoutInflater.from(this);

        // A missing extra gives -1, which then goes into the id filter of every query on this
        // screen.
        mCurrentVolumeId = this.getIntent().getLongExtra(EXTRA_VOLUME_ID, -1);

        // call() runs on a background thread and onSuccess on the UI thread. All exceptions are
        // caught inside call(), so a failure reaches onSuccess as a null volume.
        new SafeAsyncTask<VolumeTable>() {
            public VolumeTable call() throws Exception {

                Cursor cursor = null;
                VolumeTable volume = null;

                try {
                    SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();

                    String query = new QueryBuilder().select("*").from("volumes").where(String.format("id=%d", mCurrentVolumeId)).result();
                    cursor = db.rawQuery(query, null);

                    if (cursor != null) {
                        // Only the first row is used, since the id filter should match a single
                        // volume.
                        volume = VolumeTable.initialize(cursor).get(0);
                    }

                } catch (final Exception ex) {
                    ex.printStackTrace();


                } finally {

                    if (cursor != null)
                        cursor.close();

                }

                return volume;
            }

            @Override
            public void onSuccess(VolumeTable volume) {

                // With no volume, none of the views is set up and the screen stays as the bare
                // layout.
                if (volume != null) {
                    mCurrentVolume = volume;

                    // The thresholds must be set before any list can scroll. initActionBar also
                    // fills the caption. initTabs must finish before initViewPager, because
                    // onPageSelected calls mTabs.setCurrentTab.
                    initValues();
                    initActionBar();
                    initLayout();
                    initTabs();

                    initViewPager();
                }

            }
        }.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first launch this runs before the background lookup finishes and is skipped. On
        // later resumes, such as returning from a detail screen, it reloads the purchased count,
        // both lists and the progress totals so status changes show up.
        if (mCurrentVolume != null) {
            refreshPurchasesCounterTitles();

            refreshAllTabsContent(getCurrentQuery());
        }

    }

    /**
     * Reloads the content list, then rebuilds its adapter and the progress counts once the query
     * is done. The keyword reload is started at the same time and runs on its own.
     */
    private void refreshAllTabsContent(String query) {
        refreshAll(query, new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                fullfillVolumeAllListViewAdapter();

                initVolumeProgressView();
            }
        });

        refreshKeywords(query);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.volume_detail, menu);

        mSearchMenuItem = menu.findItem(R.id.action_search);
        // Collapsing the search clears the filter. After the keyboard-hide delay, the tabs move
        // back to the caption-height margin so the caption is visible again.
        MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                doSearch("");

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCommonListScrollListener.animateTabsToTop();
                    }
                }, KEYBOARD_ANIMATION_DURATION);

                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                flurryLogSearchInUse();

                return true;
            }
        });

        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Debounce: each change cancels the pending task and schedules a new one 400 ms out.
            // Typing "abc" quickly therefore runs a single search, for "abc". Returning false
            // leaves the SearchView's default handling in place.
            @Override
            public boolean onQueryTextChange(final String newText) {
                final String keyword = newText;

                // cancel stops the old timer thread, and purge drops its cancelled task.
                if (mSearchTimer != null) {
                    mSearchTimer.cancel();
                    mSearchTimer.purge();
                }

                mSearchTimer = new Timer();
                mSearchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        doSearch(keyword);
                    }
                }, 400);

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting skips the delay and searches at once. If the timer already ran with
                // the same text, doSearch's equality check ignores the repeat.
                if (mSearchTimer != null) {
                    mSearchTimer.cancel();
                    mSearchTimer.purge();
                }

                doSearch(query);

                return false;

            }
        });

        return true;
    }

    /**
     * Returns null when the menu does not exist yet or the search view is collapsed. The refresh
     * methods treat null like "" through TextUtils.isEmpty and load everything. The text is
     * trimmed, as doSearch also does.
     */
    private String getCurrentQuery() {
        String query = null;

        if (mSearchMenuItem != null && MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
            query = mSearchView.getQuery().toString().trim();
        }

        return query;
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
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home arrow behaves exactly like the back button.
            case android.R.id.home:
                super.onBackPressed();
                break;

            case R.id.action_search:
                // Waits for the keyboard animation, then moves the tabs to margin 0 when the
                // search view is showing, or back to the caption height when it is not.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchView.getVisibility() == View.VISIBLE) {
                            mCommonListScrollListener.animateTabsToBottom();

                        } else {
                            mCommonListScrollListener.animateTabsToTop();
                        }

                    }
                }, KEYBOARD_ANIMATION_DURATION);
                break;

            case R.id.action_info:

                openVolumeInfoActivity();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    private void initValues() {
        // Reads pixel sizes so the thresholds scale with screen density.
        mListThresholdScrollDeltaUp = getResources().getDimensionPixelSize(R.dimen.list_treshold_scroll_delta_up);
        mListThresholdScrollDeltaDown = getResources().getDimensionPixelSize(R.dimen.list_treshold_scroll_delta_down);

    }

    private void initLayout() {

        // Picks the hero background from the configurator by volume id. The long id is narrowed to
        // int for that call.
        ImageView heroBkImageView = (ImageView) this.findViewById(R.id.hero_bg);
        if (heroBkImageView != null)
            heroBkImageView.setImageResource(PlatformConfigurator.getInstance(this).getVolumeHeroBackgroundResourceIdById((int) mCurrentVolumeId));

        mCaptionContainer = (FrameLayout) this.findViewById(R.id.caption_container);
        if (mCaptionContainer != null) {
            // The caption height and the tabs' top margin both take the cached cell height, so the
            // tabs start directly under the caption. animateTabsView later toggles the margin
            // between this value and 0.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCaptionContainer.getLayoutParams();
            params.height = StaticHelper.getCachedVolumeCellHeight();
        }

        mTabs = (TabHost) this.findViewById(R.id.tabs);
        if (mTabs != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTabs.getLayoutParams();
            params.topMargin = StaticHelper.getCachedVolumeCellHeight();
        }

    }

    private void initTabs() {
        // setup() is required before addTab when the TabHost is found by id rather than hosted by
        // a TabActivity.
        mTabs = (TabHost) this.findViewById(R.id.tabs);
        mTabs.setup();

        TabHost.TabSpec spec;

        // ALL
        spec = mTabs.newTabSpec(TAB_INDICATOR_ALL);
        // Each tab shows a blank view. The real page content lives in the ViewPager, and the tabs
        // act only as indicators and selectors.
        spec.setContent(new EmptyTabFactory());

        spec.setIndicator(new TabIndicator(this, R.string.tab_indicator_all));
        mTabs.addTab(spec);


        // KEYWORDS
        spec = mTabs.newTabSpec(TAB_INDICATOR_KEYWORDS);
        spec.setContent(new EmptyTabFactory());

        spec.setIndicator(new TabIndicator(this, R.string.tab_indicator_keywords));
        mTabs.addTab(spec);


        // Tab selection drives the pager. If search is open, the current text is re-run, though
        // doSearch ignores it when it matches the last query that was run.
        mTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Unboxes the mapped index. Only the two registered tags can reach here.
                mViewPager.setCurrentItem(PAGE_INDICATOR_MATCHER.get(tabId), true);

                if (mSearchMenuItem != null && MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
                    doSearch(mSearchView.getQuery().toString());

                }

            }
        });

    }


    /**
     * Logs search use together with the volume title and a label for the page now shown. It is
     * called when the search opens and on each page change while search is open.
     */
    private void flurryLogSearchInUse() {

        if (mViewPager != null && mCurrentVolume != null) {
            switch (mViewPager.getCurrentItem()) {
                case PAGE_ALL:
                    FlurryLogger.logUseOfSearch("All view", mCurrentVolume.mTitle);
                    break;

                case PAGE_KEYWORDS:
                    FlurryLogger.logUseOfSearch("Keywords", mCurrentVolume.mTitle);
                    break;

            }
        }

    }

    /**
     * Factory for the blank tab content described above.
     */
    private class EmptyTabFactory implements TabHost.TabContentFactory {
        public View createTabContent(String tag) {
            return new View(VolumeDetailActivity.this);
        }
    }

    private void initViewPager() {
        mViewPager = (ViewPager) this.findViewById(R.id.viewPager);
        // With 2 pages the limit is 1, so both pages stay instantiated. instantiateItem therefore
        // runs once per page and no page is ever removed.
        mViewPager.setOffscreenPageLimit(PAGE_INDICATOR_MATCHER.size() - 1);
        mViewPagerAdapter = new ViewPagerAdapter();

        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab indicator in step with swipes. The tab-change callback this
                // triggers sets the pager to the page it is already on.
                mTabs.setCurrentTab(position);

                if (MenuItemCompat.isActionViewExpanded(mSearchMenuItem)) {
                    flurryLogSearchInUse();
                }

                // Detaches both lists first, then attaches the listener only to the visible one,
                // so scrolling a hidden list can never move the tabs. The keyword list gets the
                // listener only through this path.
                mVolumeAllContentListView.setOnScrollListener(null);
                mVolumeKeywordListView.setOnScrollListener(null);

                switch (position) {
                    case PAGE_ALL:
                        mVolumeAllContentListView.setOnScrollListener(mCommonListScrollListener);
                        break;

                    case PAGE_KEYWORDS:
                        mVolumeKeywordListView.setOnScrollListener(mCommonListScrollListener);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Trims the text and runs only when it differs from the last query that was run. For example,
     * "cat " after "cat" does nothing. The last query is recorded before the loads finish. Unlike
     * refreshAllTabsContent, it leaves the progress view alone, so the progress view keeps the
     * counts from the last load that updated it.
     */
    private void doSearch(String query) {
        final String keyword = query.trim();

        if (!TextUtils.equals(keyword, mLastSearchQuery)) {
            mLastSearchQuery = keyword;

            refreshAll(keyword, new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    fullfillVolumeAllListViewAdapter();
                }
            });

            refreshKeywords(keyword);
        }
    }

    /**
     * Does nothing until the All page's list exists. The spinner change is posted to the
     * main-thread handler, so it also works when this is called from the search timer thread.
     * Results replace mAllContent, and the observer is then called on the UI thread with null
     * arguments.
     */
    private void refreshAll(final String keyword, final Observer observer) {
        if (mVolumeAllContentListView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mVolumeAllContentListViewProgressView.setVisibility(View.VISIBLE);
                }
            });

            new SafeAsyncTask<Void>() {
                public Void call() throws Exception {

                    Cursor cursor = null;

                    try {
                        SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();

                        // search all
                        if (TextUtils.isEmpty(keyword)) {

                            // Format an SQL statement to query the table
                            String query = new QueryBuilder().select(SELECT_CONTENT).from("content as c")
                                    .where(String.format("volume_id=%d", mCurrentVolumeId))
                                    .orderBy("set_num, item_num")
                                    .result();

                            cursor = db.rawQuery(query, null);

                        } else {
                            // search by keyword query
                            String keywordQuery = keyword;

                            // Turns the keyword into a full-text prefix match unless it already
                            // has a wildcard. For example, "photo" becomes "photo*" and also
                            // matches "photosynthesis".
                            if (!keywordQuery.contains("*"))
                                keywordQuery += "*";

                            // quotes are doubled so the keyword stays inside the SQL string literal
                            keywordQuery = keywordQuery.replace("'", "''");

                            // The brand color goes into the highlight tag as a decimal int.
                            // snippet() wraps the matched terms in those tags and uses '...' where
                            // text is cut.
                            int color = getResources().getColor(R.color.brand);

                            // Format an SQL statement to query the table
                            String query = new QueryBuilder().select(String.format("content.id as _id, content.id, content.title, content.status, content.set_num, content.item_num, content.volume_id, content.book_volume, " +
                                            "snippet(content_fts, \"<b><font color='%d'>\", \"</font></b>\", '...') as snippet",

                                    color))

                                    .from("content")
                                    .join("content_fts").on("content.id = content_fts.rowid")
                                    .where(String.format("content_fts MATCH '%s'", keywordQuery))
                                    .and(String.format("content.volume_id = %d", mCurrentVolumeId)).

                                            orderBy("content.set_num, content.item_num")
                                    .result();

                            cursor = db.rawQuery(query, null);

                        }

                        // mAllContent is replaced only after a successful query. After an
                        // exception it keeps the previous list.
                        if (cursor != null) {
                            mAllContent = ContentCompositeTable.initialize(cursor);

                        }

                    } catch (final Exception ex) {
                        ex.printStackTrace();

                    } finally {

                        if (cursor != null)
                            cursor.close();

                    }

                    return null;
                }

                @Override
                public void onSuccess(Void result) {
                    mVolumeAllContentListViewProgressView.setVisibility(View.GONE);

                    if (observer != null)
                        observer.update(null, null);

                }
            }.execute();

        }

    }

    /**
     * Same pattern as refreshAll, for the keyword page. Only keywords with a positive item count
     * in this volume are listed, in alphabetical order. A search keeps those whose text contains
     * the keyword anywhere. For example, "ion" becomes LIKE '%ion%'; in the format string, %%
     * produces a literal %.
     */
    private void refreshKeywords(final String keyword) {
        if (mVolumeKeywordListView != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mVolumeKeywordListViewProgressView.setVisibility(View.VISIBLE);
                }
            });

            new SafeAsyncTask<List<KeywordCompositeTable>>() {
                public List<KeywordCompositeTable> call() throws Exception {

                    Cursor cursor = null;

                    List<KeywordCompositeTable> keywords = null;

                    try {
                        SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();

                        // search all
                        if (TextUtils.isEmpty(keyword)) {

                            String query = new QueryBuilder().select("*")

                                    .from("keywords as k")
                                    .join("keywords_item_cnt as kcnt").on("k.id=kcnt.keyword_id")
                                    .and(String.format("kcnt.volume_id=%d", mCurrentVolumeId))

                                    .where("kcnt.item_cnt>0")

                                    .orderBy("keyword asc")
                                    .result();

                            cursor = db.rawQuery(query, null);

                        } else {
                            // search by keyword query

                            String query = new QueryBuilder().select("*")

                                    .from("keywords as k")
                                    .join("keywords_item_cnt as kcnt").on("k.id=kcnt.keyword_id")
                                    .and(String.format("kcnt.volume_id=%d", mCurrentVolumeId))

                                    .where(String.format("keyword LIKE '%%%s%%'", keyword.replace("'", "''")))
                                    .and("kcnt.item_cnt>0")

                                    .orderBy("keyword asc")
                                    .result();

                            cursor = db.rawQuery(query, null);

                        }

                        if (cursor != null) {
                            keywords = KeywordCompositeTable.initialize(cursor);
                        }

                    } catch (final Exception ex) {
                        ex.printStackTrace();

                    } finally {

                        if (cursor != null)
                            cursor.close();

                    }

                    return keywords;
                }

                @Override
                public void onSuccess(List<KeywordCompositeTable> keywords) {
                    mVolumeKeywordListViewProgressView.setVisibility(View.GONE);

                    // A null result, from a failed query, leaves the list as it was. The first
                    // result creates and attaches the adapter, and later results swap its data.
                    if (keywords != null) {

                        if (mVolumeKeywordListAdapter == null) {
                            mVolumeKeywordListAdapter = new VolumeKeywordListAdapter(VolumeDetailActivity.this, keywords);
                            mVolumeKeywordListView.setAdapter(mVolumeKeywordListAdapter);

                        } else {
                            mVolumeKeywordListAdapter.setData(keywords);
                            mVolumeKeywordListView.invalidate();
                        }
                    }
                }
            }.execute();
        }

    }

    /**
     * The maximum is the volume's stored count once the volume is loaded, otherwise the list size.
     * The correct and incorrect totals come from whatever mAllContent holds now. For example,
     * statuses correct, incorrect and correct give 2 and 1.
     */
    private void initVolumeProgressView() {
        if (mAllContent != null) {
            mVolumeProgressView = (VolumeProgressComplexView) this.findViewById(R.id.answer_progress);

            // check items_count
            mVolumeProgressView.setMaxNumber(mCurrentVolume != null ? (int) mCurrentVolume.mCount : mAllContent.size());

            int correctCount = 0;
            int incorrectCount = 0;
            for (ContentCompositeTable content : mAllContent) {

                if (content.mStatus == ContentCompositeTable.CORRECT_ANSWER_MARKER) {
                    correctCount++;
                }

                if (content.mStatus == ContentCompositeTable.INCORRECT_ANSWER_MARKER) {
                    incorrectCount++;
                }

            }

            mVolumeProgressView.setCorrectNumber(correctCount);
            mVolumeProgressView.setIncorrectNumber(incorrectCount);

        }

    }

    private void initActionBar() {
        // Shows the up arrow that onOptionsItemSelected routes to back, titles the bar with the
        // volume name, and fills the caption.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setAppTitle(mCurrentVolume.mTitle, null);

        initCaption();
    }

    private void initCaption() {
        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText(mCurrentVolume.mTitle);

        refreshPurchasesCounterTitles();
    }

    /**
     * Counts purchased items in this volume. For each purchase, the digits of its product id give
     * a set number, and the content rows of this volume in that set are added to the total. The
     * subtitle then shows that total against the volume's stored count.
     */
    private void refreshPurchasesCounterTitles() {
        final TextView subtitle = (TextView) this.findViewById(R.id.subtitle);

        new SafeAsyncTask<Integer>() {
            public Integer call() throws Exception {
                Cursor cursor = null;
                int count = 0;

                try {
                    SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();

                    String purchasesQuery = new QueryBuilder().select("*").from("purchases").result();
                    cursor = db.rawQuery(purchasesQuery, null);

                    if (cursor != null) {
                        List<PurchasesTable> purchases = PurchasesTable.initialize(cursor);

                        for (PurchasesTable item : purchases) {

                            // Keeps every digit, joined in order. For example, "set3" gives 3, and
                            // "v2set3" would give 23. An id with no digits makes parseInt throw,
                            // which the outer catch handles; the loop then stops and the count so
                            // far is returned.
                            int setNum = Integer.parseInt(item.mProductId.replaceAll("[^\\d]", ""));

                            Cursor c = null;
                            try {
                                c = db.rawQuery(new QueryBuilder().select("count()").from(ContentCompositeTable.TABLE_NAME)
                                        .where(ContentCompositeTable.C_VOLUME_ID + "=" + mCurrentVolumeId)
                                        .and(ContentCompositeTable.C_SET_NUM + "=" + setNum).result(), null);

                                if (c != null) {
                                    // A count() query returns exactly one row, so moving to the
                                    // first row and reading column 0 gives the number.
                                    c.moveToFirst();
                                    count += c.getInt(0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();

                            } finally {
                                if (c != null)
                                    c.close();
                            }
                        }

                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                } finally {

                    if (cursor != null)
                        cursor.close();

                }

                return count;
            }

            @Override
            public void onSuccess(Integer count) {
                if (mCurrentVolume != null) {
                    subtitle.setText(getString(R.string.volume_detail_caption_subtitle, count, mCurrentVolume.mCount));
                }

            }
        }.execute();
    }

    /**
     * On the first call it inflates the All page once, attaches the scroll listener and wires item
     * clicks. Every call then reloads the content. The observer creates the adapter on the first
     * load, before fullfillVolumeAllListViewAdapter uses it.
     */
    private void initVolumeAllContent() {
        if (mVolumeAllContentListView == null) {
            mVolumeAllContentView = mInflater.inflate(R.layout.all_volume_content, null);

            mVolumeAllContentListViewProgressView = (ProgressBar) mVolumeAllContentView.findViewById(R.id.progress);
            mVolumeAllContentListView = (ListView) mVolumeAllContentView.findViewById(R.id.list);
            mVolumeAllContentListView.setOnScrollListener(mCommonListScrollListener);

            mVolumeAllContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @SuppressWarnings("unchecked")
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    // Header rows are skipped. An item's position is converted by
                    // getContentPosition to its index among the content, and the current query is
                    // passed so the detail screen can work with the same search.
                    VolumeAllListViewAdapter.ItemHolder itemHolder = (VolumeAllListViewAdapter.ItemHolder) mVolumeAllListViewAdapter.getItem(which);


                    if (itemHolder.type == VolumeAllListViewAdapter.ItemOwningType.Item) {
                        openContentDetailActivity(mVolumeAllListViewAdapter.getContentPosition((ContentCompositeTable) itemHolder.owningObject), getCurrentQuery());
                    }


                }
            });

        }

        refreshAll(getCurrentQuery(), new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (mVolumeAllListViewAdapter == null)
                    mVolumeAllListViewAdapter = new VolumeAllListViewAdapter(VolumeDetailActivity.this);

                fullfillVolumeAllListViewAdapter();

                initVolumeProgressView();
            }
        });

    }

    /**
     * Loads the purchases in the background, then rebuilds every adapter row on the UI thread. The
     * adapter is cleared and, walking mAllContent in order, a header is added at the first item of
     * each new set number and then each item. This relies on the content being ordered by set so
     * each set appears once.
     */
    private void fullfillVolumeAllListViewAdapter() {
        new SafeAsyncTask<ArrayList<PurchasesTable>>() {

            public ArrayList<PurchasesTable> call() throws Exception {
                Cursor cursor = null;
                ArrayList<PurchasesTable> purchases = null;
                try {
                    SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();

                    String purchasesQuery = new QueryBuilder().select("*").from("purchases").result();
                    cursor = db.rawQuery(purchasesQuery, null);

                    if (cursor != null) {
                        purchases = PurchasesTable.initialize(cursor);
                    }

                } catch (final Exception ex) {
                    ex.printStackTrace();


                } finally {

                    if (cursor != null)
                        cursor.close();

                }

                return purchases;
            }

            @Override
            public void onSuccess(ArrayList<PurchasesTable> purchases) {

                mVolumeAllListViewAdapter.clearAll();

                // Set at each new set header and carried to every item in that set. Whatever its
                // name says, it is true when a purchase whose product id equals the set's
                // templated id exists.
                boolean isHeaderUnpurchased = false;

                SparseArray<ArrayList<ContentCompositeTable>> sets = new SparseArray<ArrayList<ContentCompositeTable>>();

                if (mAllContent != null) {
                    for (ContentCompositeTable item : mAllContent) {

                        ArrayList<ContentCompositeTable> set = sets.get((int) item.mSetNum);

                        if (set == null) {
                            isHeaderUnpurchased = false;

                            set = new ArrayList<ContentCompositeTable>();
                            sets.put((int) item.mSetNum, set);

                            // Builds the product id expected for this set from the config template
                            // and the set number, and compares it against each purchase.
                            String fakeId = getResources().getString(R.string.config_product_template, Long.toString(item.mSetNum));

                            for (PurchasesTable purchaseItem : purchases) {
                                if (TextUtils.equals(purchaseItem.mProductId, fakeId)) {
                                    isHeaderUnpurchased = true;
                                    break;
                                }
                            }

                            // Volume 1 shows the fixed free-questions header for every set,
                            // flagged true. Other volumes label the set as mSetNum - 1 and add the
                            // unpurchased text when no purchase matched. For example, set 4 with
                            // no purchase shows 3 followed by that text.
                            if (mCurrentVolumeId == 1) {
                                mVolumeAllListViewAdapter.addHeader(getString(R.string.set_1_free_questions_title), true);
                            } else {
                                mVolumeAllListViewAdapter.addHeader(getString(R.string.volume_content_list_header_template, (item.mSetNum - 1), isHeaderUnpurchased ? "" : getString(R.string.unpurchased)), isHeaderUnpurchased);
                            }
                        }

                        set.add(item);

                        mVolumeAllListViewAdapter.addItem(item, isHeaderUnpurchased);

                    }

                }

                // Attaches the adapter on the first fill only. Later fills reuse it and just
                // notify it of the change.
                if (mVolumeAllContentListView.getAdapter() == null)
                    mVolumeAllContentListView.setAdapter(mVolumeAllListViewAdapter);

                mVolumeAllListViewAdapter.notifyDataSetChanged();

            }
        }.execute();

    }

    /**
     * On the first call it inflates the keyword page once and enables the fast-scroll index. A
     * tapped keyword opens the detail screen for its id. Every call reloads the keywords with the
     * current query.
     */
    private void initVolumeKeywordContent() {
        if (mVolumeKeywordListView == null) {
            mVolumeKeywordView = mInflater.inflate(R.layout.keywords_volume_content, null);

            mVolumeKeywordListViewProgressView = (ProgressBar) mVolumeKeywordView.findViewById(R.id.progress);
            mVolumeKeywordListView = (IndexableListView) mVolumeKeywordView.findViewById(R.id.indexable_list);
            mVolumeKeywordListView.setFastScrollEnabled(true);

            mVolumeKeywordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                    KeywordCompositeTable keyword = (KeywordCompositeTable) mVolumeKeywordListAdapter.getItem(which);
                    openKeywordDetailActivity(keyword.mId);

                }
            });

        }
        refreshKeywords(getCurrentQuery());


    }

    /**
     * Builds its two pages on demand through the init methods. Each page's root view is also its
     * key object, which is why isViewFromObject compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        public ViewPagerAdapter() {
            super();
        }

        public int getCount() {
            return PAGE_INDICATOR_MATCHER.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Object instantiateItem(ViewGroup collection, int position) {
            View result = null;

            switch (position) {
                case PAGE_ALL:
                    initVolumeAllContent();
                    result = mVolumeAllContentView;
                    break;

                case PAGE_KEYWORDS:
                    initVolumeKeywordContent();
                    result = mVolumeKeywordView;
                    break;
            }

            // The ViewPager container must own the page view before it can show it.
            collection.addView(result);

            return result;
        }
    }

    private void openVolumeInfoActivity() {
        Intent intent = new Intent(this, VolumeInfoActivity.class);
        intent.putExtra(VolumeInfoActivity.EXTRA_VOLUME_ID, mCurrentVolumeId);
        startActivity(intent);
    }

    /**
     * Opens the detail screen over all content of this volume at the given index. The query is
     * null when search is not open.
     */
    private void openContentDetailActivity(int startWith, String query) {
        Intent intent = new Intent(this, ContentDetailActivity.class);
        intent.putExtra("content_type", ContentDetailActivity.CONTENT_TYPE_ALL);
        intent.putExtra("volume_id", mCurrentVolumeId);
        intent.putExtra("content_start_with", startWith);

        intent.putExtra("search_query", query);
        startActivity(intent);
    }

    /**
     * Opens the detail screen limited to one keyword's items in this volume.
     */
    private void openKeywordDetailActivity(long keywordId) {
        Intent intent = new Intent(this, ContentDetailActivity.class);
        intent.putExtra("content_type", ContentDetailActivity.CONTENT_TYPE_KEYWORD);
        intent.putExtra("volume_id", mCurrentVolumeId);
        intent.putExtra("keyword_id", keywordId);

        startActivity(intent);

    }

    /**
     * Passing a null subtitle clears any subtitle already shown.
     */
    private void setAppTitle(String title, String subtitle) {
        this.getSupportActionBar().setTitle(title);
        this.getSupportActionBar().setSubtitle(subtitle);

    }

    /**
     * Turns scroll movement into tab-strip animation. A negative pixel delta, with rows moving up
     * as the list scrolls down, sets the margin to 0 and hides the caption. A positive or zero
     * delta sets it to the caption height. The isAnimated latch allows one animation per gesture.
     */
    private class CommonOnScrollListener implements AbsListView.OnScrollListener {

        /**
         * Adapter position to child top, in pixels, from the previous onScroll call. Comparing it
         * with the next call gives the scroll delta.
         */
        private SparseIntArray mPositions;
        private int mLastIncrementalOffset = 0;
        private boolean isAnimated = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mTabs != null) {
                // For example, if position 5 had top 100 on the last call and 88 now, the delta is
                // -12. With an up threshold of 10, that exceeds the threshold and the caption
                // collapses.
                mLastIncrementalOffset = calculateIncrementalOffset(view, firstVisibleItem, visibleItemCount);

                int threshold = mLastIncrementalOffset < 0 ? mListThresholdScrollDeltaUp : mListThresholdScrollDeltaDown;

                if (!isAnimated && Math.abs(mLastIncrementalOffset) > threshold) {
                    isAnimated = true;
                    animateTabsView();

                }

            }

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle ends the gesture: the offset and latch reset so the next scroll starts fresh.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mLastIncrementalOffset = 0;
                isAnimated = false;

            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                // A fling animates when the last delta passed its threshold or was 0. A zero delta
                // maps to the caption-height margin, so a fling with no measured movement shows
                // the caption.
                int threshold = mLastIncrementalOffset < 0 ? mListThresholdScrollDeltaUp : mListThresholdScrollDeltaDown;

                if (!isAnimated && (Math.abs(mLastIncrementalOffset) > threshold || mLastIncrementalOffset == 0)) {
                    isAnimated = true;

                    animateTabsView();
                }

            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                // Starting a touch scroll hides the search keyboard.
                if (mSearchView != null) {
                    StaticHelper.hideKeyboard(mSearchView);
                }

            }

        }

        /**
         * Forces a positive offset so animateTabsView picks the caption-height margin, bypassing
         * the thresholds.
         */
        public void animateTabsToTop() {
            mLastIncrementalOffset = mListThresholdScrollDeltaDown;
            animateTabsView();

        }

        /**
         * Forces a negative offset so animateTabsView picks margin 0.
         */
        public void animateTabsToBottom() {
            mLastIncrementalOffset = -mListThresholdScrollDeltaUp;
            animateTabsView();

        }

        private void animateTabsView() {
            int newMargin = 0;

            if (mLastIncrementalOffset < 0)
                newMargin = 0;
            else
                newMargin = StaticHelper.getCachedVolumeCellHeight();

            final View animatedView = mTabs;

            if (animatedView != null) {
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animatedView.getLayoutParams();

                // Nothing happens when the margin is already at the target, so repeated triggers
                // in the same direction cost nothing.
                if (params.topMargin != newMargin) {

                    // Tells the keyword list whether the tabs will sit below the caption, meaning
                    // a nonzero margin.
                    if (mVolumeKeywordListView != null)
                        mVolumeKeywordListView.setShrinked(newMargin != 0);

                    final int targetTopMargin = newMargin;

                    // ValueAnimator exists from API 11. It steps from the current margin to the
                    // target over 300 ms and writes the layout params on each frame. Its start,
                    // end and cancel callbacks keep the latch in step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ValueAnimator anim = ValueAnimator.ofInt(params.topMargin, targetTopMargin);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int value = (Integer) valueAnimator.getAnimatedValue();
                                params.topMargin = value;
                                animatedView.setLayoutParams(params);

                            }
                        });

                        anim.addListener(new Animator.AnimatorListener() {
                            public void onAnimationStart(Animator animator) {
                                isAnimated = true;
                            }

                            public void onAnimationEnd(Animator animator) {
                                isAnimated = false;
                            }

                            public void onAnimationCancel(Animator animator) {
                                isAnimated = false;
                            }

                            public void onAnimationRepeat(Animator animator) {
                            }

                        });
                        anim.setDuration(TABS_ANIMATION_DURATION);
                        anim.start();

                    } else {
                        // The fallback scales the target by the interpolated time. For a target of
                        // 120, the margin at half time is 60.
                        Animation a = new Animation() {
                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                params.topMargin = (int) (targetTopMargin * interpolatedTime);
                                animatedView.setLayoutParams(params);
                            }
                        };

                        a.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                isAnimated = true;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                isAnimated = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        a.setDuration(TABS_ANIMATION_DURATION);
                        animatedView.startAnimation(a);

                    }
                }

            }

        }

        /**
         * Records the top of every visible child under its adapter position, replacing the
         * previous map. It then scans the old map in key order and returns the change for the
         * first position that is still visible. It returns 0 on the first call, or when no
         * position overlaps, as after a jump.
         */
        private int calculateIncrementalOffset(AbsListView view, int firstVisiblePosition, int visibleItemCount) {

            SparseIntArray temp = mPositions;
            mPositions = new SparseIntArray();
            for (int i = 0; i < visibleItemCount; i++) {
                // Child index i is the row at firstVisiblePosition + i, which is why the position
                // and the child line up.
                mPositions.put(firstVisiblePosition + i, view.getChildAt(i).getTop());

            }

            if (temp != null) {
                for (int i = 0; i < temp.size(); i++) {

                    int position = temp.keyAt(i);
                    int oldPoint = temp.get(position);
                    // only positions that are still visible can give the offset
                    Integer newPoint = mPositions.indexOfKey(position) >= 0 ? mPositions.get(position) : null;

                    if (newPoint != null)
                        return newPoint - oldPoint;
                }

            }

            return 0;
        }

    }

}
