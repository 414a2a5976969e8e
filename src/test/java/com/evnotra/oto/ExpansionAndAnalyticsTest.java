/*
 * Robolectric tests for the expansion-file downloader service and for analytics event logging. The
 * download test hands the service a Messenger and records the state codes sent back. It then
 * follows the retry alarm through ExpansionAlarmReceiver back to a restarted service. The
 * analytics tests clear FlurryAgent.EVENTS, a list shared across tests, and check which event
 * names the drawer and the question viewer add to it.
 */
package com.evnotra.oto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;

import com.evnotra.oto.expansion.ExpansionAlarmReceiver;
import com.evnotra.oto.expansion.ExpansionDownloaderService;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpansionAndAnalyticsTest {

    @Test
    public void downloadRequestIsRefusedAndRetryAlarmRestartsService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> states = new ArrayList<>();
        // The client handler runs on the main looper and records each message's what code, in
        // arrival order.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.what);
            }
        });
        Intent request = new Intent(app, ExpansionDownloaderService.class)
                .putExtra(DownloaderService.EXTRA_MESSAGE_HANDLER, client);
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        Robolectric.buildService(ExpansionDownloaderService.class, request).create().startCommand(0, 1);
        AppStartTest.waitFor(() -> !states.isEmpty());
        // The first state reported to the client must be the unlicensed failure.
        assertEquals(DownloaderService.STATE_FAILED_UNLICENSED, (int) states.get(0));

        // After the refusal the service leaves an alarm set in the future, whose PendingIntent
        // targets ExpansionAlarmReceiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        Intent retry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ExpansionAlarmReceiver.class.getName(), retry.getComponent().getClassName());

        // The alarm fires: the receiver restarts the service with the request's extras.
        shadowOf(app).clearStartedServices();
        new ExpansionAlarmReceiver().onReceive(app, retry);
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(ExpansionDownloaderService.class.getName(), restarted.getComponent().getClassName());
        // The restart keeps the client's message handler extra, so the new service can report to
        // the same Messenger.
        assertNotNull(restarted.getParcelableExtra(DownloaderService.EXTRA_MESSAGE_HANDLER));
    }

    @Test
    public void screensLogToAnalyticsWhileTheAgentStaysOffWithTheEmptyKey() throws Exception {
        // The shipped key is empty, so the Application did not start the agent.
        assertNull(FlurryAgent.sApiKey);

        // EVENTS is static and outlives a single test, so it is emptied before counting.
        FlurryAgent.EVENTS.clear();
        VolumesWithDrawerActivity launcher = AppStartTest.launch();
        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        // Drawer item 0 opens favorites. The favorites screen is then built from the started
        // intent, and its own drawer item 2 opens login.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        Intent favorites = shadowOf(launcher).getNextStartedActivity();
        Robolectric.buildActivity(ContentFavoritesActivity.class, favorites).setup();
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);

        // Exactly two events are logged, in tap order; building the favorites screen adds none.
        assertEquals(2, FlurryAgent.EVENTS.size());
        assertEquals("Open Favorites", FlurryAgent.EVENTS.get(0));
        assertEquals("Open Login", FlurryAgent.EVENTS.get(1));
    }

    @Test
    public void viewerLogsOpeningStarringAndAnswering() throws Exception {
        FlurryAgent.EVENTS.clear();
        ContentDetailActivity viewer = ViewerTestSupport.openVolume(1, 0);
        // The event names the volume by its title, here volume 1.
        ViewerTestSupport.waitFor(() -> FlurryAgent.EVENTS.contains("Viewing questions - Basic Otology"));
        // Its marker is the volume title once the volume has loaded, "Unknown" before.
        assertTrue(FlurryAgent.EVENTS.stream().anyMatch(e -> e.startsWith("Read Unattempted Question - ")));

        // Starring, buying set 1 and choosing B must each add their own event.
        shadowOf(viewer).clickMenuItem(R.id.action_favorite);
        ViewerTestSupport.buySet(viewer, 1);
        ViewerTestSupport.answerButton(viewer).performClick();
        viewer.findViewById(R.id.answer_button_b).performClick();
        ViewerTestSupport.waitFor(() -> FlurryAgent.EVENTS.contains("B Chosen"));
        assertTrue(FlurryAgent.EVENTS.contains("Marked as Favorite"));
        assertTrue(FlurryAgent.EVENTS.contains("Question Answered - Basic Otology"));
    }
}
