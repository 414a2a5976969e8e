/*
 * Queues user activity events in memory and uploads them in batches through OTOApiCalls. Events
 * come from two sources. Note broadcasts enqueue one event and flush at once. The sync* methods
 * read the local database and enqueue a snapshot of answered content, favourites, notes and
 * purchases for SyncService to flush afterwards. init() must run to register the note, sync-state
 * and connectivity receivers on the application context, and a connectivity change back to online
 * triggers another flush. The pending list is shared by every path, and a failed upload puts its
 * batch back so a later flush retries it.
 */
package com.evnotra.oto.leveraged.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.AudioNotesCompositeTable;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.db.table.NotesCompositeTable;
import com.evnotra.qaplatform.db.table.PurchasesTable;
import com.evnotra.qaplatform.db.table.VolumeTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class OTOSynchronizer {

    private static final String TAG = OTOSynchronizer.class.getSimpleName();
    // Held only by apps signed like this one (see the manifest), so no other app can send note events.
    private static final String NOTE_EVENTS_PERMISSION = "com.evnotra.oto.permission.NOTE_EVENTS";
    /**
     * The one shared instance; SyncService and the receivers all reach the same queue through
     * getInstance.
     */
    private static final OTOSynchronizer INSTANCE = new OTOSynchronizer();
    /**
     * Tracks whether SyncService is between its started and ended broadcasts.
     */
    private static volatile boolean synchronizing = false;

    /**
     * Holds events waiting for upload. A flush moves them out and a failed upload appends them
     * again, so after a retry they can sit behind events queued later.
     */
    private ArrayList<HashMap<String, Object>> mActivityEventsUndispatched = new ArrayList<>();

    public static OTOSynchronizer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns this so several events can be chained before one flush; the event is only queued,
     * and nothing is sent.
     */
    public OTOSynchronizer addActivityEvent(HashMap<String, Object> event) {
        mActivityEventsUndispatched.add(event);
        return this;
    }

    public interface IFlushEventsListener {
        void onComplete(boolean ok);
    }

    /**
     * An empty queue completes at once with ok true, without any network call.
     */
    public void flushActivityEvents(final IFlushEventsListener listener) {

        if (mActivityEventsUndispatched.size() == 0) {
            if (listener != null) {
                listener.onComplete(true);
            }
        } else {

            Log.i(TAG, "Activity Events will be uploaded: " + mActivityEventsUndispatched.size());

            // The batch is copied and the queue cleared before the async upload. Events added
            // while the request is in flight stay in the queue for the next flush and are not part
            // of this batch.
            final ArrayList<HashMap<String, Object>> events = new ArrayList<>(mActivityEventsUndispatched);
            mActivityEventsUndispatched.clear();

            OTOApiCalls.ISaveActivityEventsListener apiCallListener = new OTOApiCalls.ISaveActivityEventsListener() {
                @Override
                public void onComplete(Throwable error, boolean ok) {
                    if (ok) {
                        Log.i(TAG, "Activity Events uploaded: " + events.size());
                        // Success removes the batch's events from the queue. Because the batch was
                        // taken out at the copy and each event carries a random eventID, events
                        // queued since then are left alone.
                        mActivityEventsUndispatched.removeAll(events);
                    } else {
                        Log.i(TAG, "Activity Events NOT uploaded: " + events.size());
                        // Failure returns the whole batch to the end of the queue so the next
                        // flush, for example on reconnect, sends it again.
                        mActivityEventsUndispatched.addAll(events);
                    }
                    if (listener != null) {
                        listener.onComplete(ok);
                    }
                }
            };

            OTOApiCalls.saveActivityEvents(events, apiCallListener);

        }
    }

    private BroadcastReceiver mTextNotesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 marks a missing extra. An intent without contentId is ignored, while a missing id
            // still produces an event with note id "-1".
            long contentId = intent.getLongExtra("contentId", -1);
            long id = intent.getLongExtra("id", -1);

            if (contentId != -1) {

                // Each note action builds one event from the intent extras, queues it and flushes
                // straight away, so note changes upload individually rather than waiting for a
                // full sync.
                switch (intent.getAction()) {
                    case "com.evnotra.qaplatform.TEXT_NOTE_DELETED":
                        // A deleted text note is sent with deleted set to true and whatever text
                        // the intent carries, which is null if the extra is absent.
                        addActivityEvent(OTOActivityEventFactory.buildEventForNoteText(Long.valueOf(id).toString(), Long.valueOf(contentId).toString(), intent.getStringExtra("text"), true));
                        flushActivityEvents(null);
                        break;

                    case "com.evnotra.qaplatform.TEXT_NOTE_ADDED":
                        addActivityEvent(OTOActivityEventFactory.buildEventForNoteText(Long.valueOf(id).toString(), Long.valueOf(contentId).toString(), intent.getStringExtra("text"), false));
                        flushActivityEvents(null);
                        break;

                    case "com.evnotra.qaplatform.AUDIO_NOTE_DELETED":
                        addActivityEvent(OTOActivityEventFactory.buildEventForNoteAudio(Long.valueOf(id).toString(), Long.valueOf(contentId).toString(), true));
                        flushActivityEvents(null);
                        break;

                    case "com.evnotra.qaplatform.AUDIO_NOTE_ADDED":
                        addActivityEvent(OTOActivityEventFactory.buildEventForNoteAudio(Long.valueOf(id).toString(), Long.valueOf(contentId).toString(), false));
                        flushActivityEvents(null);
                        break;
                }

            }

        }

    };

    /**
     * Mirrors SyncService's progress into the synchronizing flag; that service sends both actions
     * around its sync.
     */
    private BroadcastReceiver syncEventBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case SyncService.FILTER_SYNC_STARTED:
                    synchronizing = true;
                    break;

                case SyncService.FILTER_SYNC_ENDED:
                    synchronizing = false;
                    break;
            }
        }
    };

    private void registerSyncEventBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SyncService.FILTER_SYNC_STARTED);
        filter.addAction(SyncService.FILTER_SYNC_ENDED);
        QAPlatformApp.getApp().registerReceiver(syncEventBroadcastReceiver, filter);
    }

    public void init() {

        // These four actions must match the switch cases in mTextNotesBroadcastReceiver; otherwise
        // those intents are never delivered or never handled.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evnotra.qaplatform.TEXT_NOTE_DELETED");
        filter.addAction("com.evnotra.qaplatform.TEXT_NOTE_ADDED");
        filter.addAction("com.evnotra.qaplatform.AUDIO_NOTE_DELETED");
        filter.addAction("com.evnotra.qaplatform.AUDIO_NOTE_ADDED");
        QAPlatformApp.getApp().registerReceiver(mTextNotesBroadcastReceiver, filter, NOTE_EVENTS_PERMISSION, null);

        registerSyncEventBroadcastReceiver();

        BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
            // Starts false, so the first broadcast reporting a connection counts as a change and
            // triggers a flush.
            private boolean mPreviousState;
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Connecting counts as online too, so a flush may start before the link is fully
                // up; a failed upload is then requeued.
                boolean state = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if (mPreviousState != state) {
                    if (state) {
                        Log.i(TAG, "Internet connection appears to be online. Flush user events if any");
                        flushActivityEvents(null);
                    } else {
                        Log.i(TAG, "Lost internet connection. User Events will be flushed as soon as internet connection appears to be online");
                    }
                    mPreviousState = state;
                }
            }

        };
        QAPlatformApp.getApp().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * Reads all volumes into a map keyed by id first, so each starred content row can look up its
     * volume title without another query.
     */
    void syncContent() {

        Log.i(TAG, "Synchronizing content...");

        Cursor cursor = null;

        try {

            Map<Long, VolumeTable> volumes = new HashMap<>();

            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder().select("*")
                    .from("volumes")
                    .result(), null);

            if (cursor != null) {

                List<VolumeTable> result = VolumeTable.initialize(cursor);

                for (VolumeTable volume : result) {
                    volumes.put(volume.mId, volume);
                }

                // The first cursor is closed here because the variable is reused for the content
                // query; the finally block only closes whichever cursor was assigned last.
                cursor.close();

            }

            // Rows with status 0 are skipped. Each remaining row gives one attempt event with a
            // null answer id, marked correct only when its status equals CORRECT_ANSWER_MARKER.
            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder()
                    .select("id, title, status, starred, volume_id")
                    .from("content as c")
                    .where("status != 0")
                    .result(), null);

            if (cursor != null) {

                List<ContentCompositeTable> contents = ContentCompositeTable.initialize(cursor);

                for (ContentCompositeTable content : contents) {

                    OTOSynchronizer.getInstance()
                        .addActivityEvent(OTOActivityEventFactory.buildEventForAttempt(null, content.mStatus == ContentCompositeTable.CORRECT_ANSWER_MARKER, Long.valueOf(content.mId).toString()));

                    if (content.mStarred) {

                        // A volume missing from the map sends a null volume title instead of
                        // failing.
                        VolumeTable volume = volumes.get(content.mVolumeId);

                        OTOSynchronizer.getInstance()
                            .addActivityEvent(OTOActivityEventFactory.buildEventForFavorite(content.mStarred, Long.valueOf(content.mId).toString(), volume != null ? volume.mTitle : null));

                    }

                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Log.i(TAG, "Done synchronizing content.");
        }
    }

    /**
     * Queues one non-deleted text note event per row of notes; nothing is uploaded until a flush.
     */
    void syncTextNotes() {

        Log.i(TAG, "Synchronizing text notes...");

        Cursor cursor = null;

        try {

            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder()
                    .select("id, content_id, note")
                    .from("notes")
                    .result(), null);

            if (cursor != null) {

                List<NotesCompositeTable> notes = NotesCompositeTable.initialize(cursor);

                for (NotesCompositeTable note : notes) {
                    OTOSynchronizer.getInstance().addActivityEvent(OTOActivityEventFactory.buildEventForNoteText(Long.valueOf(note.mId).toString(), Long.valueOf(note.mContentId).toString(), note.mNote, false));
                }

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Log.i(TAG, "Done synchronizing text notes.");
        }
    }

    /**
     * Works like syncTextNotes, but reads audio_notes and sends no text.
     */
    void syncAudioNotes() {

        Log.i(TAG, "Synchronizing audio notes...");

        Cursor cursor = null;

        try {

            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(new QueryBuilder()
                    .select("id, content_id")
                    .from("audio_notes")
                    .result(), null);

            if (cursor != null) {

                List<AudioNotesCompositeTable> audioNotes = AudioNotesCompositeTable.initialize(cursor);

                for (AudioNotesCompositeTable note : audioNotes) {
                    OTOSynchronizer.getInstance().addActivityEvent(OTOActivityEventFactory.buildEventForNoteAudio(Long.valueOf(note.mId).toString(), Long.valueOf(note.mContentId).toString(), false));
                }

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Log.i(TAG, "Done synchronizing audio notes.");
        }
    }

    /**
     * Only purchases with status 4 are queued, one purchase event each.
     */
    void syncPurchases() {

        Log.i(TAG, "Synchronizing purchases...");

        Cursor cursor = null;

        try {

            cursor = QAPlatformApp.getApp().databaseHelper.getWritableDatabase().rawQuery(
                    new QueryBuilder().select("product_id").from("purchases").where("status=4").result(), null);

            if (cursor != null) {

                List<PurchasesTable> purchases = PurchasesTable.initialize(cursor);

                for (PurchasesTable purchase : purchases) {
                    OTOSynchronizer.getInstance().addActivityEvent(OTOActivityEventFactory.buildEventForPurchase(purchase.mProductId));
                }

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Log.i(TAG, "Done synchronizing purchases.");
        }
    }

}
