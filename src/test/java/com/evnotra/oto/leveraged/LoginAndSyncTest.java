/*
 * Tests login and event synchronisation end to end against a local HTTP server that
 * BendTestSupport starts for each test. setUp also creates one user and keeps its id to compare
 * with stored sessions and event owners; tearDown stops the server. Helpers open the login screen
 * from the launcher drawer, type the credentials and tap the action bar item. Other helpers filter
 * the server's recorded events by name or count its save-events requests. The tests share
 * singletons: ChestSharedPreferencesStorage, BendClient's auth token, BendUser's current user and
 * OTOSynchronizer. The order of login, service start and flush calls inside each test therefore
 * matters.
 */
package com.evnotra.oto.leveraged;

import static com.melronex.bend.BendTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnotra.oto.R;
import com.evnotra.oto.VolumesWithDrawerActivity;
import com.evnotra.oto.leveraged.activity.OTOLoginActivity;
import com.evnotra.oto.leveraged.storage.ChestSharedPreferencesStorage;
import com.evnotra.oto.leveraged.sync.OTOActivityEventFactory;
import com.evnotra.oto.leveraged.sync.OTOSynchronizer;
import com.evnotra.oto.leveraged.sync.SyncService;
import com.evnotra.qaplatform.ContentNotesActivity;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.logic.PurchasesStorage;
import com.melronex.bend.BendClient;
import com.melronex.bend.BendTestSupport;
import com.melronex.bend.BendUser;
import com.melronex.bend.BendUserCollection;
import com.melronex.bendserver.BendStandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class LoginAndSyncTest {
    private BendStandInServer mServer;
    private String mUserId;

    @Before
    public void setUp() throws Exception {
        // create must answer 201 before getId is read, so the id is the one the server assigned.
        mServer = BendTestSupport.startServer();
        BendUser ann = new BendUser("ann", "secret1");
        BendTestSupport.Rec created = new BendTestSupport.Rec();
        new BendUserCollection().create(ann, created);
        assertEquals(201, created.await(1).code());
        mUserId = ann.getId();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Drawer position 2 opens the login screen. The launcher's started intent is taken from its
     * shadow and the activity is built from it, because Robolectric records started activities
     * rather than launching them.
     */
    private static OTOLoginActivity openLoginFromDrawer(VolumesWithDrawerActivity launcher) {
        ListView drawer = (ListView) launcher.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(OTOLoginActivity.class, intent).setup().get();
    }

    /** Types into the fields and taps the action bar's "Login" item. */
    private static void submit(OTOLoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.activity_login_username)).setText(username);
        // The password field takes focus before the tap. The Login item is found by its visible
        // text anywhere in the window. Idling the main looper lets work posted by the click, such
        // as a validation dialog, run before submit returns.
        EditText passwordField = (EditText) activity.findViewById(R.id.activity_login_password);
        passwordField.setText(password);
        passwordField.requestFocus();
        View action = findText(activity.getWindow().getDecorView(), "Login");
        assertNotNull("Login action shown", action);
        action.performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the string exactly.
     * Returns the first match in child order, or null when there is none.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no dialog has been shown since the last ShadowAlertDialog.reset; the wait
     * for the failed-login dialog relies on that.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Keeps the server's recording order, so index 0 is the earliest matching event.
     */
    private List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : mServer.getEvents()) {
            if (name.equals(event.get("event"))) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Each counted request is one batch sent, which is how the tests tell a single batched flush
     * from several separate sends.
     */
    private int saveEventsCalls() {
        int calls = 0;
        for (String request : mServer.getRequests()) {
            calls += request.startsWith("POST /rpc/oto-app-key/custom/save-events") ? 1 : 0;
        }
        return calls;
    }

    /**
     * The login screen finishes only after a successful login, so the wait doubles as a check that
     * the login succeeded.
     */
    private OTOLoginActivity loginAsAnn(VolumesWithDrawerActivity launcher) throws Exception {
        OTOLoginActivity login = openLoginFromDrawer(launcher);
        submit(login, "ann", "secret1");
        waitFor(login::isFinishing);
        return login;
    }

    @Test
    public void loginChecksFieldsAndPasswordThenStoresTheSession() throws Exception {
        VolumesWithDrawerActivity launcher = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        OTOLoginActivity login = openLoginFromDrawer(launcher);
        // Taken before the empty-field submits; it must stay the same, since empty fields are
        // rejected without a request.
        int requests = mServer.getRequests().size();

        submit(login, "", "secret1");
        assertEquals(login.getString(R.string.username_password_empty_message), latestDialogMessage());
        submit(login, "ann", "");
        assertEquals(login.getString(R.string.username_password_empty_message), latestDialogMessage());
        assertEquals("nothing is sent", requests, mServer.getRequests().size());

        // Clears the empty-field dialog so that the wait below sees only the dialog from the
        // refused server login.
        ShadowAlertDialog.reset();
        submit(login, "ann", "wrong");
        waitFor(() -> latestDialogMessage() != null);
        assertEquals(login.getString(R.string.login_filed), latestDialogMessage());
        // After a refusal the progress view is hidden, the screen stays open and no token is
        // stored.
        assertEquals(View.GONE, login.findViewById(R.id.progress).getVisibility());
        assertFalse(login.isFinishing());
        assertNull(ChestSharedPreferencesStorage.getInstance().getLoginToken());

        // A correct password finishes the screen with RESULT_OK. It stores the user id, the name
        // and a token equal to BendClient's current token, and the session is marked as not
        // anonymous.
        submit(login, "ann", "secret1");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        ChestSharedPreferencesStorage storage = ChestSharedPreferencesStorage.getInstance();
        assertEquals(mUserId, storage.getLoginUserObjectId());
        assertEquals("ann", storage.getLoginUsername());
        assertNotNull(storage.getLoginToken());
        assertEquals(BendClient.getAuthToken(), storage.getLoginToken());
        assertFalse(storage.getLoginUserAnonymous());
    }

    @Test
    public void pleaseNoteDialogShowsOnceAndCreateAccountWritesAnEmail() throws Exception {
        VolumesWithDrawerActivity launcher = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        OTOLoginActivity login = openLoginFromDrawer(launcher);
        // The notice dialog appears when the login screen first opens and clears the launcher's
        // static flag. A second login screen built afterwards therefore shows no dialog.
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(note.isShowing());
        assertEquals(login.getString(R.string.oto_turned_off_message), shadowOf(note).getMessage().toString());
        assertFalse(VolumesWithDrawerActivity.sIsNeedToShowPleaseNoteDialog);
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(OTOLoginActivity.class).setup();
        assertNull("asked for once", ShadowAlertDialog.getLatestAlertDialog());

        // Create account starts a chooser wrapping a message/rfc822 intent whose address and
        // subject come from string resources.
        login.findViewById(R.id.create_acc_btn).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(login.getString(R.string.contact_member_services_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(login.getString(R.string.contact_member_services_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void syncAfterLoginSendsTheDatabaseAsEventsThenNoteChangesAtOnce() throws Exception {
        // Seeded state: row 1 correct, row 2 incorrect and starred, row 6 starred, a text note on
        // row 3, a 50-byte audio note on row 4, and one purchase.
        android.database.sqlite.SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();
        db.execSQL("update content set status=1 where id=?", new Object[]{1});
        db.execSQL("update content set status=-1, starred=1 where id=?", new Object[]{2});
        db.execSQL("update content set starred=1 where id=?", new Object[]{6});
        db.execSQL("insert into notes (content_id, note, created_at, updated_at) values (?, ?, ?, ?)", new Object[]{3, "hello", 1, 1});
        db.execSQL("insert into audio_notes (content_id, audio, created_at, duration) values (?, ?, ?, ?)", new Object[]{4, new byte[50], 1, 30});
        AtomicBoolean purchased = new AtomicBoolean();
        // addProduct reports through an observer callback, so the test waits for it, which makes
        // the purchase part of the first sync.
        PurchasesStorage.addProduct("com.evnotra.oto.set1", (o, arg) -> purchased.set(true));
        waitFor(purchased::get);

        VolumesWithDrawerActivity launcher = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        OTOLoginActivity login = loginAsAnn(launcher);
        // The login result is handed back to the launcher by hand, and that is what starts
        // SyncService. The recorded service intent is then run synchronously with handleIntent.
        shadowOf(launcher).receiveResult(new Intent(launcher, OTOLoginActivity.class), shadowOf(login).getResultCode(), null);
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        // Six events from one save-events call show the whole database went out as a single batch.
        // Worked count: 2 attempts, 1 favorite, 2 notes and 1 purchase.
        waitFor(() -> mServer.getEvents().size() == 6);
        assertEquals(1, saveEventsCalls());

        List<Map<String, Object>> attempts = events("QAT.Attempt");
        assertEquals(2, attempts.size());
        for (Map<String, Object> attempt : attempts) {
            Map params = (Map) attempt.get("params");
            // Only row 1 was answered correctly, so correct must be true exactly when contentID is
            // "1".
            assertEquals("1".equals(params.get("contentID")), params.get("correct"));
            assertEquals(mUserId, attempt.get("userID"));
        }
        Map favorite = (Map) events("QAT.Favorite").get(0).get("params");
        assertEquals("2", favorite.get("contentID"));
        assertEquals("Basic Otology", favorite.get("volume"));
        List<Map<String, Object>> notes = events("QAT.Note");
        assertEquals(2, notes.size());
        Map text = (Map) notes.get(0).get("params"), audio = (Map) notes.get(1).get("params");
        assertEquals("hello", text.get("text"));
        assertEquals("3", text.get("contentID"));
        assertEquals("audio", audio.get("type"));
        assertEquals("4", audio.get("contentID"));
        assertEquals("com.evnotra.oto.set1", ((Map) events("QAT.Purchase").get(0).get("params")).get("productID"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 holds the completion message once the transfer ends.
        Notification done = shadowOf(manager).getNotification(1);
        assertEquals("Transfer of purchases complete", shadowOf(done).getContentText().toString());

        // A note typed afterwards is sent on its own when the notes screen pauses, and so is its deletion.
        db.execSQL("insert into notes (content_id, note, created_at, updated_at) values (?, ?, ?, ?)", new Object[]{5, "old", 1, 1});
        String shown = "old";
        // Two rounds on the same row: the first edits the note and the second clears it. Each
        // pause must send exactly one event, with deleted true only for the empty text.
        for (String typed : new String[]{"typed later", ""}) {
            Intent open = new Intent(launcher, ContentNotesActivity.class).putExtra(ContentNotesActivity.EXTRA_CONTENT_ID, 5L);
            ActivityController<ContentNotesActivity> notesScreen = Robolectric.buildActivity(ContentNotesActivity.class, open).setup();
            EditText editor = (EditText) notesScreen.get().findViewById(R.id.text);
            // The lambda cannot capture shown because it is reassigned, so the value the screen
            // should display is copied into stored.
            String stored = shown;
            waitFor(() -> stored.equals(editor.getText().toString()));
            shown = typed;
            int before = mServer.getEvents().size();
            editor.setText(typed);
            // Pausing the screen is what sends the note. The event count taken before is the index
            // where the new event lands.
            notesScreen.pause();
            waitFor(() -> mServer.getEvents().size() == before + 1);
            Map params = (Map) mServer.getEvents().get(before).get("params");
            assertEquals("5", params.get("contentID"));
            assertEquals(typed.isEmpty(), params.get("deleted"));
            // Each screen is stopped and destroyed before the next round, so only one notes screen
            // is alive at a time.
            notesScreen.stop().destroy();
        }
        // Worked count: the first batch plus one call per paused edit makes three save-events
        // calls.
        assertEquals(3, saveEventsCalls());
    }

    @Test
    public void storedSessionSignsInForTheFlushAndFailuresKeepEventsQueued() throws Exception {
        VolumesWithDrawerActivity launcher = Robolectric.buildActivity(VolumesWithDrawerActivity.class).setup().get();
        loginAsAnn(launcher);
        ChestSharedPreferencesStorage storage = ChestSharedPreferencesStorage.getInstance();
        String token = storage.getLoginToken();
        // As after a restart of the app: a stored session, no user in memory.
        BendClient.setAuthToken(null);
        BendUser.setCurrentUser(null);
        OTOSynchronizer synchronizer = OTOSynchronizer.getInstance();
        // One purchase event is queued. The three flushes below show it is kept after each failure
        // and sent only once, on the success.
        synchronizer.addActivityEvent(OTOActivityEventFactory.buildEventForPurchase("com.evnotra.oto.set2"));
        List<Boolean> results = new ArrayList<>();

        // The server refuses this token, so the first flush reports false. The real token is put
        // back right after.
        storage.setLoginToken("forged");
        synchronizer.flushActivityEvents(results::add);
        waitFor(() -> results.size() == 1);
        storage.setLoginToken(token);

        // Binding port 0 and closing the socket gives a port with no listener, so the second flush
        // cannot connect.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        BendTestSupport.pointClientAt("http://127.0.0.1:" + deadPort, BendTestSupport.SECRET);
        BendClient.setAuthToken(null);
        synchronizer.flushActivityEvents(results::add);
        waitFor(() -> results.size() == 2);
        // Neither failed flush reached save-events, and the server recorded no event.
        assertEquals(0, saveEventsCalls());
        assertTrue(mServer.getEvents().isEmpty());

        // Back on the real server with the restored token, the third flush signs in, sets the
        // current user and delivers the queued purchase exactly once.
        BendTestSupport.pointClientAt("http://127.0.0.1:" + mServer.getPort(), BendTestSupport.SECRET);
        BendClient.setAuthToken(null);
        synchronizer.flushActivityEvents(results::add);
        waitFor(() -> results.size() == 3);
        // Results arrive in flush order: refused token, unreachable server, success.
        assertEquals(java.util.Arrays.asList(false, false, true), results);
        assertEquals(mUserId, BendUser.getCurrentUser().getId());
        List<Map<String, Object>> purchases = events("QAT.Purchase");
        assertEquals(1, purchases.size());
        assertEquals(mUserId, purchases.get(0).get("userID"));
    }
}
