/*
 * Shows all text notes and all audio notes on two tabs, kept in step with a two-page ViewPager.
 * Tapping a tab moves the pager, and swiping the pager selects the tab with the same index and
 * rebuilds the options menu. The menu resource, the clear-confirmation message and the fragment
 * that gets cleared all follow the pager's current page. The adapter records the live fragment for
 * each page in activity fields, which the clear action reads.
 */
package com.evnotra.qaplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.fragment.AllContentNotesAudioListFragment;
import com.evnotra.qaplatform.fragment.AllContentNotesTextListFragment;
import com.evnotra.qaplatform.view.TabIndicator;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class AllContentNotesActivity extends QAPlatformBaseActivity implements TabHost.OnTabChangeListener {
    /**
     * Tab tags. onTabChanged switches on these strings to pick the pager page.
     */
    private static final String TAB_INDICATOR_TEXT = "TEXT";
    private static final String TAB_INDICATOR_AUDIO = "AUDIO";

    /**
     * Page indices used by the adapter, the menu and the clear action. Tabs are added text first
     * and audio second, so a tab index equals its page index.
     */
    private static final int PAGE_TEXT_NOTES = 0;
    private static final int PAGE_AUDIO_NOTES = 1;
    private static final HashMap<String,Integer> PAGE_INDICATOR_MATCHER;

    static {
        PAGE_INDICATOR_MATCHER = new HashMap<String,Integer>();
        PAGE_INDICATOR_MATCHER.put(TAB_INDICATOR_TEXT, PAGE_TEXT_NOTES);
        PAGE_INDICATOR_MATCHER.put(TAB_INDICATOR_AUDIO,PAGE_AUDIO_NOTES);
    }

    /**
     * Set by the adapter whenever the pager shows or restores the page. Null until then.
     */
    private AllContentNotesTextListFragment mAllContentNotesTextListFragment;
    private AllContentNotesAudioListFragment mAllContentNotesAudioListFragment;

    private TabHost mTabs;
    private ViewPager mContentNotesViewPager;
    private ContentNotesViewPagerAdapter mContentNotesViewPagerAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_details); // using pager within single activity
        
        FlurryLogger.logOpenNotes();

        initActionBar();

        initValues();

        // Tabs are built before the pager so mTabs already exists when pager callbacks call
        // setCurrentTab.
        initTabs();

        initViewPager();
    }


    private void initTabs() {
        mTabs = (TabHost) findViewById(R.id.tabs_more_info);

        // setup() is needed before adding tabs to a TabHost found by id outside a TabActivity.
        mTabs.setup();

        TabHost.TabSpec tSpecTextNotes = mTabs.newTabSpec(TAB_INDICATOR_TEXT);
        // Each tab gets an empty view. The visible content comes from the pager, not the TabHost.
        tSpecTextNotes.setContent(new EmptyTabFactory());
        tSpecTextNotes.setIndicator(new TabIndicator(this,R.string.tab_indicator_text));
        mTabs.addTab(tSpecTextNotes);

        TabHost.TabSpec tSpecAudioNotes = mTabs.newTabSpec(TAB_INDICATOR_AUDIO);
        tSpecAudioNotes.setContent(new EmptyTabFactory());
        tSpecAudioNotes.setIndicator(new TabIndicator(this,R.string.tab_indicator_audio));
        mTabs.addTab(tSpecAudioNotes);

        // The listener is attached after both tabs exist, so adding them does not move a pager
        // that isn't created yet.
        mTabs.setOnTabChangedListener(this);
    }


    private void initViewPager() {
        mContentNotesViewPager = (ViewPager) findViewById(R.id.viewPager);
        mContentNotesViewPagerAdapter = new ContentNotesViewPagerAdapter(getSupportFragmentManager());
        mContentNotesViewPager.setAdapter(mContentNotesViewPagerAdapter);
        mContentNotesViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position)
            {
                // Relies on tab index matching page index. Selecting the tab calls back into
                // onTabChanged, which asks the pager for the page it already shows.
                mTabs.setCurrentTab(position);
                // Rebuilds the menu because onCreateOptionsMenu picks the menu resource from the
                // current page.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initValues()
    {

    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.action_all_notes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home and clear both count as handled. Only other items go to the superclass.
        boolean consumed = true;
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();

        } else if (item.getItemId() == R.id.action_clear)
        {
            // -1 means no known page, in which case no dialog is shown.
            int dialogMsgResId = -1;

            switch (mContentNotesViewPager.getCurrentItem())
            {
                case PAGE_TEXT_NOTES:
                    dialogMsgResId = R.string.notes_deletion_confirmation_dialog_message_text;
                    break;
                case PAGE_AUDIO_NOTES:
                    dialogMsgResId = R.string.notes_deletion_confirmation_dialog_message_audio;
                    break;
                default:
                    break;
            }

            if (dialogMsgResId != -1) {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle(R.string.notes_deletion_confirmation_dialog_title)
                        .setMessage(dialogMsgResId)
                        .setNegativeButton(R.string.discard, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The page is read again when the user confirms, not when the
                                // dialog opened.
                                switch (mContentNotesViewPager.getCurrentItem()) {
                                    case PAGE_TEXT_NOTES:
                                        // The fragment fields are assigned in instantiateItem, so
                                        // they stay null until the pager has shown that page.
                                        if (mAllContentNotesTextListFragment != null) {
                                            // The observer passed in ignores the completion
                                            // callback.
                                            mAllContentNotesTextListFragment.clearNotesContent(new Observer() {
                                                @Override
                                                public void update(Observable observable, Object data) {
                                                }
                                            });
                                        }
                                        break;
                                    case PAGE_AUDIO_NOTES:
                                        if (mAllContentNotesAudioListFragment != null) {
                                            mAllContentNotesAudioListFragment.clearNotesContent(new Observer()
                                            {
                                                @Override
                                                public void update(Observable observable, Object data) {
                                                }
                                            });
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();
            }
        }
        else
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Before initViewPager runs, no items are inflated, though true still lets the menu show.
        if (mContentNotesViewPager != null)
        {
            switch (mContentNotesViewPager.getCurrentItem())
            {
                case PAGE_TEXT_NOTES:
                    getMenuInflater().inflate(R.menu.all_notes_text, menu);
                    break;
                case PAGE_AUDIO_NOTES:
                    getMenuInflater().inflate(R.menu.all_notes_audio, menu);
                    break;
                default:    break;
            }
        }
        return true;
    }


    @Override
    public void onTabChanged(String tabId) {
        switch (tabId)
        {
            case TAB_INDICATOR_TEXT:
                mContentNotesViewPager.setCurrentItem(PAGE_TEXT_NOTES, true);
                break;
            case TAB_INDICATOR_AUDIO:
                mContentNotesViewPager.setCurrentItem(PAGE_AUDIO_NOTES, true);
                break;
            default:
                break;
        }
    }

    /**
     * Gives each tab a blank view, because the TabHost needs content for every tab.
     */
    private class EmptyTabFactory implements TabHost.TabContentFactory {
        public View createTabContent(String tag) {
            return new View(AllContentNotesActivity.this);
        }
    }

    /**
     * instantiateItem replaces the held fragment field each time the pager shows a page, whether
     * getItem builds it or the fragment manager restores it. Each field therefore refers to the
     * latest fragment for that page.
     */
    private class ContentNotesViewPagerAdapter extends FragmentStatePagerAdapter {
        public ContentNotesViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Builds a new fragment for a position and records it in the matching field. Any position
         * other than 0 or 1 returns null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragmentResult = null;
            switch (position) {
                case PAGE_TEXT_NOTES:
                    mAllContentNotesTextListFragment = AllContentNotesTextListFragment.newInstance();
                    fragmentResult = mAllContentNotesTextListFragment;
                    break;
                case PAGE_AUDIO_NOTES:
                    mAllContentNotesAudioListFragment = AllContentNotesAudioListFragment.newInstance();
                    fragmentResult = mAllContentNotesAudioListFragment;
                    break;
                default:
            }
            return fragmentResult;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment the manager restored, or one from getItem.
            // Either way the field below is updated to it.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == PAGE_TEXT_NOTES) {
                mAllContentNotesTextListFragment = (AllContentNotesTextListFragment) fragment;
            } else if (position == PAGE_AUDIO_NOTES) {
                mAllContentNotesAudioListFragment = (AllContentNotesAudioListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Two pages, text and audio, matching the two tabs.
            return 2;
        }
    }
}
