/*
 * Tests the volume screen as it is reached from the launcher: the caption, the progress view, the
 * ALL and KEYWORDS tabs, item navigation, search and an unknown volume id. The helpers open the
 * launcher, tap a volume row and build VolumeDetailActivity from the recorded intent. They wait
 * until both lists have adapters and then read the adapters' items back as strings. Search goes
 * through the activity's own search menu item, read by reflection, and polls until both lists
 * reach the expected row counts.
 */
package com.evnotra.oto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evnotra.oto.db.table.KeywordCompositeTable;
import com.evnotra.qaplatform.adapters.VolumeAllListViewAdapter;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.view.VolumeProgressComplexView;
import com.woozzu.android.widget.IndexableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VolumeDetailTest {

    /**
     * Polls for up to 10 s and idles the looper before each check, so a result already posted
     * passes at once. On timeout the error names what was being waited for.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Opens the launcher, taps the volume row at the position, and returns the intent it sends. */
    static Intent launcherIntentForVolume(final int position) throws Exception {
        VolumesWithDrawerActivity launcher = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        final ListView volumes = (ListView) launcher.findViewById(R.id.list);
        // The launcher has to list exactly two volumes before a row is tapped; the tap uses a null
        // view and the adapter's own id.
        waitFor("volumes", () -> volumes.getAdapter() != null && volumes.getAdapter().getCount() == 2);
        volumes.performItemClick(null, position, volumes.getAdapter().getItemId(position));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(VolumeDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The position is a launcher row, not a volume id; for example, position 0 opens the volume
     * with id 1.
     */
    static VolumeDetailActivity openVolume(int position) throws Exception {
        final VolumeDetailActivity activity = Robolectric.buildActivity(VolumeDetailActivity.class,
                launcherIntentForVolume(position)).setup().visible().get();
        // Returns only once both lists exist and have adapters, because the helpers below read the
        // adapters directly.
        waitFor("lists", () -> allList(activity) != null && allList(activity).getAdapter() != null
                && keywordList(activity) != null && keywordList(activity).getAdapter() != null);
        return activity;
    }

    static ListView allList(VolumeDetailActivity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    static IndexableListView keywordList(VolumeDetailActivity a) {
        return (IndexableListView) a.findViewById(R.id.indexable_list);
    }

    /** The ALL list as text: headers as "# title", questions as "item title". */
    static List<String> allRows(VolumeDetailActivity a) {
        // Headers are rendered through string concatenation of their owning object. Question rows
        // use the snippet when one is set, as it is during search, and the title otherwise, giving
        // for example "1 Question 1".
        ListAdapter adapter = allList(a).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            VolumeAllListViewAdapter.ItemHolder h = (VolumeAllListViewAdapter.ItemHolder) adapter.getItem(i);
            if (h.type == VolumeAllListViewAdapter.ItemOwningType.Header) {
                rows.add("# " + h.owningObject);
            } else {
                ContentCompositeTable c = (ContentCompositeTable) h.owningObject;
                rows.add(c.mItemNum + " " + (c.mSnippet != null ? c.mSnippet : c.mTitle));
            }
        }
        return rows;
    }

    static List<String> keywords(VolumeDetailActivity a) {
        ListAdapter adapter = keywordList(a).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((KeywordCompositeTable) adapter.getItem(i)).mKeyword);
        }
        return rows;
    }

    static MenuItem searchItem(VolumeDetailActivity a) {
        // The action bar builds the menu; the activity keeps the search item it found there.
        return (MenuItem) ReflectionHelpers.getField(a, "mSearchMenuItem");
    }

    /** Types the text into the expanded search view and waits for the debounced search. */
    static void search(final VolumeDetailActivity a, String text, final int rows, final int keywords) throws Exception {
        SearchView view = (SearchView) MenuItemCompat.getActionView(searchItem(a));
        // Passing false only changes the query text and does not submit it.
        view.setQuery(text, false);
        // Gives the debounced search time to start, after which waitFor polls. The row count
        // includes header rows.
        Thread.sleep(450);
        waitFor("search '" + text + "'", () -> allList(a).getAdapter().getCount() == rows
                && keywordList(a).getAdapter().getCount() == keywords);
    }

    // The volume opens from the launcher with caption, progress, ALL and KEYWORDS tabs;
    // a question, a keyword and the info action open their screens with the right extras.
    @Test
    public void volumeOpensFromLauncherWithCaptionListsAndNavigation() throws Exception {
        final VolumeDetailActivity activity = openVolume(0);

        assertEquals("Basic Otology", activity.getSupportActionBar().getTitle());
        assertEquals("Basic Otology", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        waitFor("subtitle", () -> ((TextView) activity.findViewById(R.id.subtitle)).getText().length() > 0);
        // The subtitle is filled in after the screen opens, so it is only read once it is
        // non-empty.
        assertEquals("0 of 5 purchased", ((TextView) activity.findViewById(R.id.subtitle)).getText().toString());

        VolumeProgressComplexView progress = (VolumeProgressComplexView) activity.findViewById(R.id.answer_progress);
        assertEquals(5, progress.getMaxNumber());
        assertEquals(0, progress.getCorrectNumber());

        TabHost tabs = (TabHost) activity.findViewById(R.id.tabs);
        assertNotNull(shadowOf(tabs).getSpecByTag("ALL"));
        assertNotNull(shadowOf(tabs).getSpecByTag("KEYWORDS"));

        // One header and five questions make six rows at positions 0 through 5.
        assertEquals(java.util.Arrays.asList("# Free questions", "1 Question 1", "2 Question 2", "3 Question 3",
                "4 Question 4", "5 Question 5"), allRows(activity));
        assertEquals(java.util.Arrays.asList("Cochlea", "Otitis media", "Ototoxicity"), keywords(activity));
        // The keyword list's letter index comes from the keywords' first letters.
        assertEquals(2, ((android.widget.SectionIndexer) keywordList(activity).getAdapter()).getSections().length);

        ShadowActivity shadow = shadowOf(activity);

        // The last question (list position 5) is the fifth content row.
        ListView list = allList(activity);
        list.performItemClick(null, 5, 0);
        Intent question = shadow.getNextStartedActivity();
        assertEquals(ContentDetailActivity.class.getName(), question.getComponent().getClassName());
        assertEquals(ContentDetailActivity.CONTENT_TYPE_ALL, question.getIntExtra(ContentDetailActivity.EXTRA_CONTENT_TYPE, 0));
        assertEquals(1L, question.getLongExtra(ContentDetailActivity.EXTRA_VOLUME_ID, -1));
        // Position 5 gives start index 4 because the header at position 0 is skipped and question
        // rows are counted from 0.
        assertEquals(4, question.getIntExtra(ContentDetailActivity.EXTRA_CONTENT_START_WITH, -1));
        // A header row opens nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadow.getNextStartedActivity());

        tabs.setCurrentTab(1);
        // On the keywords tab, row 1, "Otitis media", opens the keyword with id 2 in volume 1.
        keywordList(activity).performItemClick(null, 1, 0);
        Intent keyword = shadow.getNextStartedActivity();
        assertEquals(ContentDetailActivity.CONTENT_TYPE_KEYWORD, keyword.getIntExtra(ContentDetailActivity.EXTRA_CONTENT_TYPE, 0));
        assertEquals(2L, keyword.getLongExtra(ContentDetailActivity.EXTRA_KEYWORD_ID, -1));
        assertEquals(1L, keyword.getLongExtra(ContentDetailActivity.EXTRA_VOLUME_ID, -1));

        shadow.clickMenuItem(R.id.action_info);
        Intent info = shadow.getNextStartedActivity();
        assertEquals(VolumeInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1L, info.getLongExtra(VolumeInfoActivity.EXTRA_VOLUME_ID, -1));
    }

    // Typing narrows both tabs (highlighted snippets), a question opened from the results
    // carries the query, a search with no match shows empty lists, and collapsing restores them.
    @Test
    public void searchNarrowsBothTabsAndCollapseRestores() throws Exception {
        final VolumeDetailActivity activity = openVolume(1);
        // The second volume shows 7 rows, headers included, before any search.
        assertEquals(7, allList(activity).getAdapter().getCount());
        MenuItem item = searchItem(activity);
        assertNotNull("options menu built", item);
        assertTrue(MenuItemCompat.expandActionView(item));

        // "otitis" matches one keyword and two questions, one in each set, so the list has 2
        // headers plus 2 questions, which is 4 rows.
        search(activity, "otitis", 4, 1);
        List<String> rows = allRows(activity);
        assertEquals("# Set 1 (unpurchased)", rows.get(0));
        // The snippet wraps the match in bold font markup; the text is lower-cased before the
        // check so the match's case does not matter.
        assertTrue(rows.get(1), rows.get(1).startsWith("1 ") && rows.get(1).contains("<b><font color=")
                && rows.get(1).toLowerCase().contains("otitis</font></b>"));
        assertEquals("# Set 2 (unpurchased)", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).startsWith("4 "));
        assertEquals(java.util.Arrays.asList("Otitis media"), keywords(activity));

        allList(activity).performItemClick(null, 3, 0);
        Intent question = shadowOf(activity).getNextStartedActivity();
        // Position 3 is the second question among the results, so the start index is 1, counted
        // within the filtered list. The query travels with the intent.
        assertEquals(1, question.getIntExtra(ContentDetailActivity.EXTRA_CONTENT_START_WITH, -1));
        assertEquals("otitis", question.getStringExtra(ContentDetailActivity.EXTRA_CONTENT_SEARCH_QUERY));

        // A query with no match empties both lists, headers included.
        search(activity, "zzzz", 0, 0);

        MenuItemCompat.collapseActionView(item);
        // Collapsing the search view restores the full lists: 7 rows and 5 keywords.
        waitFor("restored", () -> allList(activity).getAdapter().getCount() == 7
                && keywordList(activity).getAdapter().getCount() == 5);
        assertEquals("1 Question 1", allRows(activity).get(1));
    }

    // A volume id that matches no row leaves the screen without tabs or lists instead of failing.
    @Test
    public void unknownVolumeLeavesScreenEmpty() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VolumeDetailActivity.class);
        // Volume id 99 matches no row.
        intent.putExtra(VolumeDetailActivity.EXTRA_VOLUME_ID, 99L);
        VolumeDetailActivity activity = Robolectric.buildActivity(VolumeDetailActivity.class, intent).setup().get();
        // There is no condition to poll for, so a fixed sleep and a single idle give the
        // background load time to finish.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf((TabHost) activity.findViewById(R.id.tabs)).getSpecByTag("ALL"));
        // The list view is absent from the hierarchy while the caption container remains.
        assertEquals(null, activity.findViewById(R.id.list));
        assertNotNull(activity.findViewById(R.id.caption_container));
    }
}
