/*
 * Robolectric tests of the launcher screen: its volume list with progress per volume, the entries
 * of its drawer, and when a stored session starts the sync service. Each test first edits the
 * bundled database or the stored session, then launches the activity. launch waits until both
 * volume rows have progress views with a nonzero question count, because progress is filled in
 * after the rows appear. waitFor polls a condition every 50 ms, running queued main-looper work
 * between checks, and fails after 10 s.
 */
package com.evnotra.oto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotra.oto.leveraged.activity.OTOLoginActivity;
import com.evnotra.oto.leveraged.storage.ChestSharedPreferencesStorage;
import com.evnotra.oto.leveraged.sync.SyncService;
import com.evnotra.qaplatform.AllContentNotesActivity;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.utils.StaticHelper;
import com.evnotra.qaplatform.view.VolumeProgressSimpleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Idling the main looper lets results posted by background work reach the views before
            // the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static VolumesWithDrawerActivity launch() throws Exception {
        VolumesWithDrawerActivity activity = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Two children, each with a maximum above zero, show that both volumes' progress results
        // have been applied.
        waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).findViewById(R.id.answer_progress) != null
                && ((VolumeProgressSimpleView) list.getChildAt(0).findViewById(R.id.answer_progress)).getMaxNumber() > 0
                && ((VolumeProgressSimpleView) list.getChildAt(1).findViewById(R.id.answer_progress)).getMaxNumber() > 0);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherListsVolumesWithProgressAndOpensVolume() throws Exception {
        // The Application from the manifest opened the bundled database: mark answers in volume 1.
        QAPlatformApp.getApp().databaseHelper.getWritableDatabase().execSQL(
                "update content set status=(case item_num when 1 then 1 when 2 then -1 else 0 end) where volume_id=?",
                new Object[]{1});

        // The update above marks item 1 of volume 1 correct (1), item 2 incorrect (-1) and the
        // rest unanswered (0).
        VolumesWithDrawerActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.list);

        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("Basic Otology", text(first, R.id.title));
        assertEquals("Anatomy and physiology of the ear", text(first, R.id.note));
        assertEquals("5 questions", text(first, R.id.count));
        assertEquals("Clinical Otology", text(second, R.id.title));
        assertEquals("5 questions", text(second, R.id.count));

        VolumeProgressSimpleView progress = first.findViewById(R.id.answer_progress);
        // Volume 1 therefore reads 1 correct and 1 incorrect out of 5 questions.
        assertEquals(5, progress.getMaxNumber());
        assertEquals(1, progress.getCorrectNumber());
        assertEquals(1, progress.getIncorrectNumber());
        assertEquals(0, ((VolumeProgressSimpleView) second.findViewById(R.id.answer_progress)).getCorrectNumber());

        // Rows have the cached height the volume screen reads back.
        assertTrue(StaticHelper.getCachedVolumeCellHeight() > 0);
        // Equality with the height of a laid-out row shows that the cached value matches real
        // rows.
        assertEquals(StaticHelper.getCachedVolumeCellHeight(), first.getHeight());

        list.performItemClick(second, 1, list.getItemIdAtPosition(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VolumeDetailActivity.class.getName(), next.getComponent().getClassName());
        // The second row passes volume id 2; -1 is only the default used when the extra is
        // missing.
        assertEquals(2L, next.getLongExtra(VolumeDetailActivity.EXTRA_VOLUME_ID, -1));
    }

    // A row rebound to volume 2 while volume 1's progress query is still out never shows volume 1's.
    @Test
    public void reboundRowKeepsItsNewVolumesProgress() throws Exception {
        // Every question in volume 1 is correct, and elsewhere only id 6 is incorrect. The test
        // expects id 6 to be in volume 2, so that row should show 0 correct and 1 incorrect.
        QAPlatformApp.getApp().databaseHelper.getWritableDatabase().execSQL(
                "update content set status=(case volume_id when 1 then 1 else (case id when 6 then -1 else 0 end) end)");
        VolumesWithDrawerActivity activity = launch();
        ListView list = (ListView) activity.findViewById(R.id.list);
        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        Cursor cursor = adapter.getCursor();
        // A separately created row, so the rows the list owns play no part.
        View row = adapter.newView(activity, cursor, list);
        VolumeProgressSimpleView progress = row.findViewById(R.id.answer_progress);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        cursor.moveToPosition(0);
        adapter.bindView(row, activity, cursor);
        while (looper.isIdle()) Thread.sleep(20); // volume 1's result is posted
        // Rebinding to volume 2 while volume 1's result is still queued creates the race under
        // test.
        cursor.moveToPosition(1);
        adapter.bindView(row, activity, cursor);
        long end = System.currentTimeMillis() + 10000;
        // Runs main-thread tasks one at a time until volume 2's incorrect count arrives. After
        // every task the correct count must still be 0, so volume 1's stale result of 5 correct is
        // never shown.
        while (progress.getIncorrectNumber() == 0 && System.currentTimeMillis() < end) {
            looper.runOneTask();
            assertEquals(0, progress.getCorrectNumber());
            Thread.sleep(10);
        }
        assertEquals(1, progress.getIncorrectNumber());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndLoginStartsSync() throws Exception {
        VolumesWithDrawerActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer positions 0, 1 and 2 must open favourites, all notes and login, in that order.
        Class<?>[] screens = {ContentFavoritesActivity.class, AllContentNotesActivity.class, OTOLoginActivity.class};
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(drawer.getChildAt(i), i, i);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // No session is stored: the login screen is asked for its "please note" dialog.
        assertTrue(VolumesWithDrawerActivity.sIsNeedToShowPleaseNoteDialog);

        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Clears services started during launch, so the lookups below see only what each result
        // starts.
        shadowApp.clearStartedServices();
        // A cancelled login result starts nothing; only RESULT_OK from the login screen starts
        // SyncService.
        shadowOf(activity).receiveResult(new Intent(activity, OTOLoginActivity.class), Activity.RESULT_CANCELED, null);
        assertNull(shadowApp.getNextStartedService());
        shadowOf(activity).receiveResult(new Intent(activity, OTOLoginActivity.class), Activity.RESULT_OK, null);
        assertEquals(SyncService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void storedSessionSyncsOnceOnStart() throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        ChestSharedPreferencesStorage storage = ChestSharedPreferencesStorage.getInstance();

        // Token without a user id is no session: nothing is sent.
        storage.setLoginToken("token-1");
        // A new activity reads the stored session when it is created.
        Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup();
        assertNull(shadowApp.getNextStartedService());
        // With no sync sent, the uploaded-on-start flag stays false.
        assertFalse(storage.isPurchasesUploadedOnStart());

        storage.setLoginUserObjectId("user-1");
        VolumesWithDrawerActivity activity = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        Intent sync = shadowApp.getNextStartedService();
        assertNotNull(sync);
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // Starting sync on launch sets the flag.
        assertTrue(storage.isPurchasesUploadedOnStart());

        // Logged in, the login screen is not asked for the dialog.
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Position 2 is the login entry; with a user stored, the dialog flag is cleared.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        assertFalse(VolumesWithDrawerActivity.sIsNeedToShowPleaseNoteDialog);

        // A later launch, with the flag already set, starts no further service.
        Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup();
        assertNull(shadowApp.getNextStartedService());
    }
}
