/*
 * Sends batches of activity events to the Bend save-events RPC. The call is wrapped in a
 * BendExecutionTask so a signed-in user is restored before the request. Every outcome, including a
 * failed restore, reaches the caller's listener as an error plus an ok flag.
 */
package com.evnotra.oto.leveraged.sync;

import android.support.annotation.Nullable;

import com.melronex.bend.BendInstallation;
import com.melronex.bend.BendJsonListener;
import com.melronex.bend.BendLruCache;
import com.melronex.bend.BendRpc;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.List;

public final class OTOApiCalls {

    public interface ISaveActivityEventsListener {
        /**
         * error is null whenever the request got a success callback; ok is true only for an HTTP
         * 200 response.
         */
        void onComplete(Throwable error, boolean ok);
    }

    public static void saveActivityEvents(final List<HashMap<String, Object>> events, final ISaveActivityEventsListener listener) {
        BendExecutionTask task = new BendExecutionTask() {
            @Override
            protected void run() {

                HashMap<String, Object> params = new HashMap<>();
                params.put("platform", "android");
                params.put("installationID", BendInstallation.getCurrentInstallation().getId());
                params.put("events", events);

                BendRpc.callRpc("save-events", params, BendLruCache.CachePolicy.NetworkOnly, new BendJsonListener() {
                    @Override
                    public void onSuccess(@Nullable Response response, @Nullable String s, boolean b) {
                        if (listener != null) {
                            // A success callback with a missing response, or with a status other
                            // than 200, still reports ok as false, with no error.
                            boolean ok = response != null && response.code() == 200;
                            listener.onComplete(null, ok);
                        }
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        if (listener != null) {
                            listener.onComplete(throwable, false);
                        }
                    }
                });
            }

            @Override
            protected void fail(Throwable error) {
                if (listener != null) {
                    listener.onComplete(error, false);
                }
            }
        };

        // Nothing is sent until execute runs the restore-then-run sequence.
        task.execute();

    }

}
