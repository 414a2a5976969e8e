/*
 * Runs a full upload of local activity as a background IntentService job. startSync(Context)
 * queues an intent, and onHandleIntent routes it to the private startSync. That method announces
 * the sync by broadcast, has OTOSynchronizer queue content, text note, audio note and purchase
 * events in that order, then flushes them. A result notification and the end broadcast follow
 * whatever happens.
 */
package com.evnotra.oto.leveraged.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.evnotra.oto.R;
import com.evnotra.qaplatform.QAPlatformApp;

public class SyncService extends IntentService {

    public static final String FILTER_SYNC_STARTED = "com.amphetamoble.oto.leverages.sync.event.SYNC_STARTED";
    public static final String FILTER_SYNC_ENDED = "com.amphetamible.oto.leverages.sync.event.SYNC_ENDED";

    private static final String ACTION_SYNC = "com.evnotra.oto.leveraged.sync.action.SYNC";

    private static final String TAG = SyncService.class.getSimpleName();
    private NotificationManager notificationManager;

    public SyncService() {
        super("SyncService");
    }

    public static void startSync(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_SYNC);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_SYNC.equals(action)) {
                startSync();
            }
        }
    }

    private void startSync() {

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this)
                .setContentTitle("Academy Q")
                .setSmallIcon(R.drawable.ic_stat_cloud_upload)
                .setProgress(0, 0, true);

        notificationManager = (NotificationManager) QAPlatformApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);

        String result = "Transfer of purchases complete";

        try {

            // Sent before any reads so OTOSynchronizer marks synchronizing true for the whole run.
            sendBroadcast(new Intent(FILTER_SYNC_STARTED));

            OTOSynchronizer.getInstance().syncContent();
            OTOSynchronizer.getInstance().syncTextNotes();
            OTOSynchronizer.getInstance().syncAudioNotes();
            OTOSynchronizer.getInstance().syncPurchases();

            // The flush returns before the upload finishes, so the result text only reflects
            // whether the local reads threw. Upload failures leave events queued for a later
            // flush.
            OTOSynchronizer.getInstance().flushActivityEvents(null);

        } catch (Exception ex) {

            result = "Transfer of purchases failed";
            Log.e(TAG, "Error synchronizing!", ex);
            Toast.makeText(this, "There was a error synchronizing your purchases. Please try again later.", Toast.LENGTH_LONG).show();

        } finally {
            // Runs even after an exception, so notification id 1 always shows the final text and
            // listeners always see the sync end.
            notificationManager.notify(1, builder.setContentText(result).setProgress(0, 0, false).build());
            sendBroadcast(new Intent(FILTER_SYNC_ENDED));
        }

    }

}
