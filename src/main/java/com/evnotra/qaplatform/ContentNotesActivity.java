/*
 * Hosts a notes screen for one content id with two pages, text notes and audio notes, shown both
 * as TabHost tabs and as ViewPager pages that are kept in step. A tab change moves the pager
 * through PAGE_INDICATOR_MATCHER, and a page selection sets the current tab and rebuilds the
 * options menu, whose items depend on the current page. The pager adapter stores the live fragment
 * instances in activity fields, and the menu actions, back handling and keyboard toggling use them
 * after null checks. Setup runs only when the intent carries a content id other than -1.
 */
package com.evnotra.qaplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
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
import com.evnotra.qaplatform.fragment.ContentNotesAudioListFragment;
import com.evnotra.qaplatform.fragment.ContentNotesTextFragment;
import com.evnotra.qaplatform.interfaces.INotesAudioFragmentListener;
import com.evnotra.qaplatform.view.TabIndicator;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ContentNotesActivity extends QAPlatformBaseActivity implements
        TabHost.OnTabChangeListener, INotesAudioFragmentListener {

    // 350 ms animation takes to perform view pager scroll. We need this time
    // delay to open keyboard to text notes when switching tabs
    private static final int VIEW_PAGER_ANIMATION = 350;

    /**
     * Required long extra; when it is missing, the default of -1 makes onCreate skip every init
     * step, leaving only the inflated layout.
     */
    public static String EXTRA_CONTENT_ID = "content_id";
    /**
     * Long extra used for the title only when the question name extra is absent and the number is
     * above zero.
     */
    public static String EXTRA_QUESTION_NUM = "question_num";
    /**
     * String extra that takes precedence over the question number when building the action bar
     * title.
     */
    public static String EXTRA_QUESTION_NAME = "question_name";

    /**
     * Tab tags double as keys of PAGE_INDICATOR_MATCHER and as switch cases in onTabChanged, so a
     * renamed tag must change in all three places.
     */
    private static final String TAB_INDICATOR_TEXT = "TEXT";
    private static final String TAB_INDICATOR_AUDIO = "AUDIO";

    /**
     * Maps a tab tag to its pager page index, e.g. "AUDIO" to 1.
     */
    private static final HashMap<String, Integer> PAGE_INDICATOR_MATCHER;

    /**
     * Page indices must match the order in which initTabs adds the tabs, because onPageSelected
     * passes the page position straight to setCurrentTab.
     */
    private static final int PAGE_TEXT_NOTES = 0;
    private static final int PAGE_AUDIO_NOTES = 1;

    static {
        PAGE_INDICATOR_MATCHER = new HashMap<String, Integer>();
        PAGE_INDICATOR_MATCHER.put(TAB_INDICATOR_TEXT,
                PAGE_TEXT_NOTES);
        PAGE_INDICATOR_MATCHER.put(TAB_INDICATOR_AUDIO,
                PAGE_AUDIO_NOTES);
    }

    private long mContentId;
    private ContentNotesTextFragment mContentNotesTextFragment;
    private ContentNotesAudioListFragment mContentNotesAudioListFragment;

    private TabHost mTabs;
    private ViewPager mContentNotesViewPager;
    private ContentNotesViewPagerAdapter mContentNotesViewPagerAdapter;

    /**
     * Menu from the latest onCreateOptionsMenu; kept so later callbacks (onChanged, clear
     * completion) can re-enable the add action without rebuilding the menu.
     */
    private Menu mCurrentMenu;

    /**
     * Created with the activity, so it posts to the looper of the thread building the activity;
     * used to delay keyboard changes until the pager scroll ends.
     */
    private Handler mHandler;

    public ContentNotesActivity() {
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes_details);
        FlurryLogger.logOpenNotes();

        // Tabs are set up before the pager because the pager's page listener calls
        // mTabs.setCurrentTab.
        mContentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, -1);
        if (mContentId != -1) {
            initActionBar();
            initValues();
            initTabs();
            initViewPager();

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is null until the pager has instantiated the text page, so the keyboard is
        // hidden only if that page exists.
        if (mContentNotesTextFragment != null) {
            mContentNotesTextFragment.showKeyboard(false);
        }
    }

    @Override
    public void onBackPressed() {
        // While a recording is running, back first asks for confirmation; Cancel has a null
        // listener and only dismisses the dialog.
        if (mContentNotesAudioListFragment != null
                && mContentNotesAudioListFragment.isRecording()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.recording_is_in_progress)
                    .setMessage(R.string.recording_will_be_lost)
                    .setPositiveButton(R.string.quit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The qualified super call is needed: a plain onBackPressed
                                    // here would re-enter this override and show the dialog again
                                    // while recording continues.
                                    ContentNotesActivity.super.onBackPressed();
                                }
                            }).setNegativeButton(R.string.cancel, null)
                    .create().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Tabs get empty placeholder views because the real pages live in the ViewPager; the TabHost
     * acts only as the tab strip.
     */
    private class EmptyTabFactory implements TabHost.TabContentFactory {
        @Override
        public View createTabContent(String tag) {
            return new View(ContentNotesActivity.this);
        }
    }

    private void initTabs() {
        mTabs = (TabHost) findViewById(R.id.tabs_more_info);
        mTabs.setup();

        TabHost.TabSpec spec = mTabs.newTabSpec(TAB_INDICATOR_TEXT);
        spec.setContent(new EmptyTabFactory());
        spec.setIndicator(new TabIndicator(this, R.string.tab_indicator_text));
        mTabs.addTab(spec);

        spec = mTabs.newTabSpec(TAB_INDICATOR_AUDIO);
        spec.setContent(new EmptyTabFactory());
        spec.setIndicator(new TabIndicator(this, R.string.tab_indicator_audio));
        mTabs.addTab(spec);

        // Set after both tabs are added: adding the first tab selects it, which would call
        // onTabChanged before the pager exists.
        mTabs.setOnTabChangedListener(this);
    }

    private void initViewPager() {
        mContentNotesViewPager = (ViewPager) findViewById(R.id.viewPager);
        mContentNotesViewPagerAdapter = new ContentNotesViewPagerAdapter(
                getSupportFragmentManager());

        mContentNotesViewPager.setAdapter(mContentNotesViewPagerAdapter);

        mContentNotesViewPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position,
                            float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // On a swipe this changes the tab, which fires onTabChanged; that scrolls
                        // to the already selected page and schedules the keyboard change.
                        mTabs.setCurrentTab(position);
                        // Each page has its own menu resource, so invalidating makes
                        // onCreateOptionsMenu inflate the one for the new page.
                        supportInvalidateOptionsMenu();

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
    }

    /**
     * instantiateItem runs for every page the pager shows, whether getItem creates its fragment or
     * the fragment manager restores it, so the fields always point at the latest instance. They
     * stay null until that page is first shown, hence the null checks elsewhere.
     */
    private class ContentNotesViewPagerAdapter extends FragmentStatePagerAdapter {

        public ContentNotesViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than the two page constants return null; getCount keeps the pager
            // from asking for them.
            Fragment currentFragment = null;
            switch (position) {
            case PAGE_TEXT_NOTES:
                // Called only when no saved fragment exists for the position; instantiateItem also
                // sets the field for restored ones.
                mContentNotesTextFragment = ContentNotesTextFragment
                        .newInstance(mContentId);
                currentFragment = mContentNotesTextFragment;
                break;
            case PAGE_AUDIO_NOTES:
                mContentNotesAudioListFragment = ContentNotesAudioListFragment
                        .newInstance(mContentId);
                currentFragment = mContentNotesAudioListFragment;
                break;
            default:
                break;
            }
            return currentFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either reuses a restored fragment or calls getItem; the casts rely on
            // page 0 holding the text fragment and page 1 the audio list.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == PAGE_TEXT_NOTES) {
                mContentNotesTextFragment = (ContentNotesTextFragment) fragment;
            } else if (position == PAGE_AUDIO_NOTES) {
                mContentNotesAudioListFragment = (ContentNotesAudioListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs and page constants.
            return 2;
        }
    }

    private void initValues() {
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String questionName = getIntent().getStringExtra(
                EXTRA_QUESTION_NAME);
        // With a name "X" the title is notes_on_activity_title formatted with X; otherwise a
        // number such as 5 gives content_notes_activity_title with 5, and 0 or a missing number
        // keeps the default title.
        if (questionName != null) {
            getSupportActionBar().setTitle(
                    getString(R.string.notes_on_activity_title, questionName));
        } else {
            long questionNum = getIntent().getLongExtra(EXTRA_QUESTION_NUM, 0);
            if (questionNum > 0) {
                getSupportActionBar().setTitle(
                        getString(R.string.content_notes_activity_title,
                                questionNum));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            // The up button behaves like back, so the recording confirmation applies to it as
            // well.
            onBackPressed();
        } else if (item.getItemId() == R.id.action_clear) {
            // -1 means no confirmation dialog; only the two known pages map to a message.
            int deletionConfirmationMessageId = -1;
            switch (mContentNotesViewPager.getCurrentItem()) {
            case PAGE_AUDIO_NOTES:
                deletionConfirmationMessageId = R.string.notes_deletion_confirmation_dialog_message_audio;
                break;
            case PAGE_TEXT_NOTES:
                deletionConfirmationMessageId = R.string.notes_deletion_confirmation_dialog_message_text;
                break;
            default:
                break;
            }
            if (deletionConfirmationMessageId != -1) {
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle(R.string.notes_deletion_confirmation_dialog_title)
                        .setMessage(deletionConfirmationMessageId)
                        .setNegativeButton(R.string.discard, null)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // The page is read again when Confirm is pressed, not when
                                        // the dialog was opened.
                                        switch (mContentNotesViewPager
                                                .getCurrentItem()) {
                                        case PAGE_AUDIO_NOTES:
                                            if (mContentNotesAudioListFragment != null) {
                                                // The observer is the fragment's completion
                                                // callback; once called it re-enables the add action
                                                // in the stored menu.
                                                mContentNotesAudioListFragment
                                                        .clearNotesContent(new Observer() {

                                                            @Override
                                                            public void update(
                                                                    Observable observable,
                                                                    Object data) {
                                                                enableButtonInMenu(
                                                                        mCurrentMenu,
                                                                        R.id.action_add,
                                                                        true);
                                                            }
                                                        });
                                            }
                                            break;
                                        case PAGE_TEXT_NOTES:
                                            if (mContentNotesTextFragment != null) {
                                                mContentNotesTextFragment
                                                        .clearNotesContent(new Observer() {
                                                            // For the text page nothing is updated when clearing
                                                            // completes.
                                                            @Override
                                                            public void update(
                                                                    Observable observable,
                                                                    Object data) {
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
        } else if (item.getItemId() == R.id.action_add) {
            // Add acts only on the audio page; disabling the item stops a second tap from starting
            // another recording until onChanged, a finished clear or a menu rebuild enables it.
            if (mContentNotesViewPager.getCurrentItem() == PAGE_AUDIO_NOTES) {
                FlurryLogger.logTakeAudioNote();
                mContentNotesAudioListFragment.startRecordingNewNote();
                item.setEnabled(false);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The pager is null when onCreate skipped setup, so no items are inflated, but the menu is
        // still stored.
        if (mContentNotesViewPager != null) {
            switch (mContentNotesViewPager.getCurrentItem()) {
            case PAGE_AUDIO_NOTES:
                getMenuInflater().inflate(R.menu.notes_audio, menu);
                if (mContentNotesAudioListFragment != null) {
                    MenuItem actionAdd = menu.findItem(R.id.action_add);
                    // A rebuilt menu follows the recording state, e.g. swiping back to the audio
                    // page mid recording keeps add disabled.
                    actionAdd.setEnabled(!mContentNotesAudioListFragment
                            .isRecording());
                }
                break;
            case PAGE_TEXT_NOTES:
                getMenuInflater().inflate(R.menu.notes_text, menu);
                break;

            default:
                break;
            }
        }
        mCurrentMenu = menu;
        return true;
    }

    /**
     * Does nothing if no menu has been built yet or it lacks the item.
     */
    private void enableButtonInMenu(Menu menu, int actionId, boolean enabled) {
        if (menu != null) {
            if (menu.findItem(actionId) != null) {
                MenuItem actionActive = menu.findItem(actionId);
                if (actionActive != null) {
                    actionActive.setEnabled(enabled);
                }
            }
        }
    }

    @Override
    public void onChanged() {
        // Callback from the audio fragment through INotesAudioFragmentListener; re-enables the add
        // action.
        enableButtonInMenu(mCurrentMenu, R.id.action_add, true);
    }

    @Override
    public void onTabChanged(String tabId) {
        switch (tabId) {
        case TAB_INDICATOR_TEXT:
            // Smooth scrolling starts the roughly 350 ms animation that the delayed keyboard call
            // waits out.
            mContentNotesViewPager.setCurrentItem(
                    PAGE_INDICATOR_MATCHER.get(tabId), true);


            // The runnable reads the field when it runs, after the scroll has finished.
            if (mContentNotesTextFragment != null) {
                // introduce delay to open keyboard.
                // Scrolling animation takes ~ 350 ms
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContentNotesTextFragment.showKeyboard(true);
                    }
                }, VIEW_PAGER_ANIMATION);
            }
            break;
        case TAB_INDICATOR_AUDIO:
            mContentNotesViewPager.setCurrentItem(
                    PAGE_INDICATOR_MATCHER.get(tabId), true);

            // The keyboard belongs to the text page, so it is closed only if that fragment exists.
            if (mContentNotesTextFragment != null) {
                // introduce delay to close keyboard.
                // Scrolling animation takes ~ 350 ms
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContentNotesTextFragment.showKeyboard(false);
                    }
                }, VIEW_PAGER_ANIMATION);

            }
            break;
        default:
            break;
        }
    }
}
