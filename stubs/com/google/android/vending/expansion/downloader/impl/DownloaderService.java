// Stand-in for the Play APK expansion downloader library
// (com.google.android.vending.expansion.downloader.impl.DownloaderService, not served): an
// IntentService whose request runs the licence check with the subclass's public key and salt.
// No Play licensing server answers here, so the check always refuses: the client Messenger
// (EXTRA_MESSAGE_HANDLER) is told STATE_FAILED_UNLICENSED and the retry alarm is set to the
// receiver the subclass names.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public abstract class DownloaderService extends IntentService {

    public static final String ACTION_RETRY = "android.intent.action.DOWNLOAD_WAKEUP";
    public static final String EXTRA_MESSAGE_HANDLER = "EMH";
    /** IDownloaderClient state: the licence check refused the download. */
    public static final int STATE_FAILED_UNLICENSED = 15;
    public static final long RETRY_DELAY_MS = 30 * 60 * 1000L;
    private static final String TAG = "LVLDL";

    public DownloaderService() {
        super("LVLDownloadService");
    }

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    protected void onHandleIntent(Intent intent) {
        // The library downloads the expansion files once the licence check passes. This stub has
        // no download path, so every request ends in the unlicensed branch.
        if (!isLicensed()) {
            scheduleAlarm(intent, RETRY_DELAY_MS);
            Messenger client = intent.getParcelableExtra(EXTRA_MESSAGE_HANDLER);
            if (client != null) {
                try {
                    client.send(Message.obtain(null, STATE_FAILED_UNLICENSED));
                } catch (Exception e) {
                    Log.e(TAG, "client gone", e);
                }
            }
        }
    }

    /**
     * The licence policy is keyed by the salt and the response must verify with the public key;
     * no licensing server gives a signed response here, so access is never allowed.
     */
    private boolean isLicensed() {
        if (getSALT() == null || getSALT().length == 0) {
            throw new IllegalArgumentException("salt required");
        }
        try {
            KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(getPublicKey(), Base64.DEFAULT)));
        } catch (Exception e) {
            Log.e(TAG, "Invalid public key", e);
        }
        return false;
    }

    private void scheduleAlarm(Intent request, long wakeUp) {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_RETRY);
        intent.putExtras(request);
        intent.setClassName(getPackageName(), getAlarmReceiverClassName());
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + wakeUp, alarm);
    }
}
