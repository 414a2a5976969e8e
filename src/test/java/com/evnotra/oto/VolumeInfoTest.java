/*
 * Drives the volume info screen under Robolectric. A volume is opened through the launcher helpers
 * shared with VolumeDetailTest, and its Info menu action is followed to build a
 * VolumeInfoActivity. Page loads and statistics arrive asynchronously, so the tests poll with
 * waitFor before asserting. Page HTML is read back from each WebView's last loadDataWithBaseURL
 * call and tab contents from the TabHost shadow. Answer state is read straight from the content
 * table through the app's writable database, so a reset is checked both on screen and in the
 * stored rows.
 */
package com.evnotra.oto;

import static com.evnotra.oto.VolumeDetailTest.openVolume;
import static com.evnotra.oto.VolumeDetailTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.view.VolumeProgressComplexView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class VolumeInfoTest {

    /** Opens the volume at the launcher position and follows its Info action. */
    private static VolumeInfoActivity openInfo(int position) throws Exception {
        VolumeDetailActivity detail = openVolume(position);
        ShadowActivity shadow = shadowOf(detail);
        shadow.clickMenuItem(R.id.action_info);
        Intent intent = shadow.getNextStartedActivity();
        return Robolectric.buildActivity(VolumeInfoActivity.class, intent).setup().get();
    }

    /**
     * Returns null until the view has been given HTML, which is what the waitFor conditions poll
     * on. A view that never loads keeps returning null.
     */
    private static String loaded(VolumeInfoActivity a, int id) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /**
     * Rows come back in id order, so array positions line up with the expected strings in the
     * reset assertions. A volume with no rows yields an empty array.
     */
    private static int[] statuses(SQLiteDatabase db, long volumeId) {
        Cursor c = db.rawQuery("select status from content where volume_id=? order by id", new String[]{Long.toString(volumeId)});
        int[] result = new int[c.getCount()];
        // moveToNext both advances the cursor and ends the loop, so the index follows the row
        // number without a separate bound.
        for (int i = 0; c.moveToNext(); i++) result[i] = c.getInt(0);
        c.close();
        return result;
    }

    // The info tabs render the volume's pages, Stats shows the answers, and reset sets
    // this volume's answers (only) back to unanswered.
    @Test
    public void infoPagesRenderAndResetClearsVolumeAnswers() throws Exception {
        // Worked numbers: rows 1, 2 and 4 fall among this volume's five questions, giving 2
        // correct and 1 incorrect. Row 6 is the first row of volume 2 and must survive the reset.
        SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();
        db.execSQL("update content set status=1 where id in (1, 2, 6)");
        db.execSQL("update content set status=-1 where id=4");

        final VolumeInfoActivity activity = openInfo(0);
        // All three pages and the hidden progress indicator are awaited together, because
        // asserting any earlier would read nulls.
        waitFor("pages and stats", () -> loaded(activity, R.id.web_view_first) != null
                && loaded(activity, R.id.web_view_second) != null && loaded(activity, R.id.web_view_third) != null
                && activity.findViewById(R.id.info_progress).getVisibility() == View.GONE);
        assertEquals("Basic Otology", activity.getSupportActionBar().getTitle());
        assertTrue(loaded(activity, R.id.web_view_first).contains("http://127.0.0.1/otology/basic.html"));
        assertTrue(loaded(activity, R.id.web_view_second).contains("Editors"));

        // The shadow maps each tab tag to the view id it shows. Stats maps to the native stats
        // view rather than to a WebView.
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(R.id.tabs_info));
        assertEquals(R.id.web_view_first, shadowOf(tabs.getSpecByTag("Introduction")).getContentViewId());
        assertEquals(R.id.web_view_third, shadowOf(tabs.getSpecByTag("Copyright")).getContentViewId());
        assertEquals(R.id.view_stats, shadowOf(tabs.getSpecByTag("Stats")).getContentViewId());

        final VolumeProgressComplexView progress = (VolumeProgressComplexView) activity.findViewById(R.id.answer_progress);
        // The maximum reaching 5 marks the end of the stats load, so the counters are read only
        // after it.
        waitFor("stats", () -> progress.getMaxNumber() == 5);
        assertEquals(2, progress.getCorrectNumber());
        assertEquals(1, progress.getIncorrectNumber());

        // While the reset runs the progress indicator shows again, so the wait also requires it to
        // be gone.
        activity.findViewById(R.id.clear_button).performClick();
        waitFor("reset", () -> progress.getCorrectNumber() == 0 && progress.getIncorrectNumber() == 0
                && activity.findViewById(R.id.info_progress).getVisibility() == View.GONE);
        // Volume 1 is all zeros, while volume 2 still starts with the 1 set on row 6, so the reset
        // touched only this volume.
        assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString(statuses(db, 1)));
        assertEquals("[1, 0, 0, 0, 0]", java.util.Arrays.toString(statuses(db, 2)));
    }

    // Reset with no volume row loaded (missing volume) resets without crashing.
    @Test
    public void resetWithoutLoadedVolume() throws Exception {
        // Id 99 matches no volume row, so reset runs with no volume loaded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VolumeInfoActivity.class)
                .putExtra(VolumeInfoActivity.EXTRA_VOLUME_ID, 99L);
        final VolumeInfoActivity activity = Robolectric.buildActivity(VolumeInfoActivity.class, intent).setup().get();
        waitFor("stats", () -> shadowOf((TabHost) activity.findViewById(R.id.tabs_info)).getSpecByTag("Stats") != null
                && activity.findViewById(R.id.info_progress).getVisibility() == View.GONE);
        // The indicator must appear at once on the click, before the background reset ends; the
        // wait after it shows the reset completes.
        activity.findViewById(R.id.clear_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_progress).getVisibility());
        waitFor("reset", () -> activity.findViewById(R.id.info_progress).getVisibility() == View.GONE);
    }

    // A volume with two info pages gets two page tabs and Stats; the third page view is hidden.
    @Test
    public void fewerPagesHideTheUnusedPageView() throws Exception {
        // Position 1 is the second volume, which has only two info pages.
        final VolumeInfoActivity activity = openInfo(1);
        waitFor("pages", () -> loaded(activity, R.id.web_view_second) != null
                && activity.findViewById(R.id.info_progress).getVisibility() == View.GONE);
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(R.id.tabs_info));
        assertNotNull(tabs.getSpecByTag("Editors"));
        assertNull(tabs.getSpecByTag("Copyright"));
        assertEquals(R.id.view_stats, shadowOf(tabs.getSpecByTag("Stats")).getContentViewId());
        // The unused third WebView is hidden and never loaded, as the null from loaded confirms.
        assertEquals(View.GONE, activity.findViewById(R.id.web_view_third).getVisibility());
        assertNull(loaded(activity, R.id.web_view_third));
    }
}
