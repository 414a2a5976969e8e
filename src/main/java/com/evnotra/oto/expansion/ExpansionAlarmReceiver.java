/*
 * Restarts the expansion download service when its alarm fires. All extras of the alarm intent are
 * copied onto the service intent, so the service sees the same request.
 */
package com.evnotra.oto.expansion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the downloader's retry alarm and starts the download service again with the request's
 * extras.
 */
public class ExpansionAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, ExpansionDownloaderService.class);
        service.putExtras(intent);
        context.startService(service);
    }
}
