/*
 * Robolectric tests for starring questions and for the favorites list. toggleStar uses the
 * viewer's favorite menu item and waits for the content row's starred column to change.
 * openFromDrawer reaches the favorites screen the same way a user does, through the launcher
 * drawer. The test stars two questions, checks the list and the viewer it opens, then unstars both
 * and expects the empty list.
 */
package com.evnotra.oto;

import static com.evnotra.oto.ViewerTestSupport.openVolume;
import static com.evnotra.oto.ViewerTestSupport.queryInt;
import static com.evnotra.oto.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Opens a volume at a zero-based position, taps the star, and polls the content row until
     * starred equals the expected value. For example, toggleStar(2, 1, 7, 1) stars the second
     * question of volume 2, which is content row 7.
     */
    private static void toggleStar(long volumeId, int position, final int contentId, final int starred) throws Exception {
        ContentDetailActivity viewer = openVolume(volumeId, position);
        shadowOf(viewer).clickMenuItem(R.id.action_favorite);
        waitFor(() -> queryInt("select starred from content where id=?", "" + contentId) == starred);
    }

    /** The favorites screen as the launcher's drawer opens it, once its list has loaded. */
    private static ContentFavoritesActivity openFromDrawer() throws Exception {
        // Drawer position 0 is favorites. A null view is enough for performItemClick here.
        VolumesWithDrawerActivity launcher = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        final ContentFavoritesActivity favorites = Robolectric.buildActivity(ContentFavoritesActivity.class, intent)
                .setup().get();
        // The list is read only after the progress view is gone, when the query has finished.
        waitFor(() -> favorites.findViewById(R.id.progress).getVisibility() == View.GONE);
        return favorites;
    }

    // A starred question is listed in favorites and opens the viewer on the favorites at
    // that position; unstarring takes it out and the empty list shows its no-data text.
    @Test
    public void starListsInFavoritesAndOpensViewerUnstarRemoves() throws Exception {
        // Stars one question in each of two volumes.
        toggleStar(2, 1, 7, 1);
        toggleStar(1, 3, 4, 1);

        ContentFavoritesActivity favorites = openFromDrawer();
        ListView list = (ListView) favorites.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, favorites.findViewById(R.id.no_data_text).getVisibility());
        assertEquals("2 questions", favorites.getSupportActionBar().getSubtitle().toString());
        // ordered by item number: question 2 of volume 2, then question 4 of volume 1
        View row = list.getAdapter().getView(1, null, list);
        // Row 1 is the second entry, and its position label is the question number, 4.
        assertEquals("Question 4", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("4", ((TextView) row.findViewById(R.id.position)).getText().toString());

        // Tapping the row opens the viewer over favorites. The start position is the list position
        // 1, not the question number.
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        Intent open = shadowOf(favorites).getNextStartedActivity();
        assertEquals(ContentDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ContentDetailActivity.CONTENT_TYPE_FAVORITES,
                open.getIntExtra(ContentDetailActivity.EXTRA_CONTENT_TYPE, 0));
        assertEquals(1, open.getIntExtra(ContentDetailActivity.EXTRA_CONTENT_START_WITH, -1));
        final ContentDetailActivity viewer = Robolectric.buildActivity(ContentDetailActivity.class, open).setup().get();
        // String.valueOf turns a title that is not yet set into the text "null" instead of
        // throwing while the viewer loads.
        waitFor(() -> "Question 4".equals(String.valueOf(viewer.getSupportActionBar().getTitle())));

        // The same menu item toggles, so tapping again sets starred back to 0.
        toggleStar(2, 1, 7, 0);
        toggleStar(1, 3, 4, 0);
        // A fresh favorites screen is opened, so the list is read from a new query.
        favorites = openFromDrawer();
        assertEquals(0, ((ListView) favorites.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.no_data_text).getVisibility());
    }
}
