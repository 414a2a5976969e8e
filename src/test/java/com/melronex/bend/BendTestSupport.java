package com.melronex.bend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melronex.bendserver.BendStandInServer;
import com.squareup.okhttp.Response;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the backend stand-in on a free port and points the client at it; records listener calls. */
public final class BendTestSupport {
    public static final String KEY = "oto-app-key", SECRET = "oto-app-secret", MASTER = "oto-master-secret";

    private BendTestSupport() {
    }

    public static BendStandInServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, and getPort reports it for the client url, so
        // parallel or repeated runs do not collide.
        BendStandInServer server = new BendStandInServer(0, KEY, SECRET, MASTER);
        server.start();
        // The client gets SECRET, the same app secret the server was built with, so calls made
        // with app credentials pass the server's check.
        pointClientAt("http://127.0.0.1:" + server.getPort(), SECRET);
        // The client's session is process-wide: start each test signed out.
        BendClient.setAuthToken(null);
        new BendUserCollection().logout();
        return server;
    }

    /**
     * Both the key and the master secret are fixed, so a test can call this again to point at
     * another url or to send a different app secret.
     */
    public static void pointClientAt(String url, String secret) {
        BendClient.initialize(RuntimeEnvironment.getApplication(), url, KEY, secret, MASTER);
    }

    /**
     * The condition is checked before the deadline, so one that already holds returns at once;
     * otherwise it is polled about every 20 ms, and the test fails with "timed out" once 10
     * seconds have passed.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling runs whatever was posted to the main looper, which is how listener callbacks
            // reach Rec before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Every listener of the client: records each success value (and whether cached) and each failure. */
    public static class Rec implements BendListener, BendJsonListener, BendUserListener, BendObjectListener,
            BendObjectsListener, BendNumberListener, BendFileListener, BendFilesListener, BendProgressListener,
            BendFileProgressListener {
        /**
         * There is one entry per success, in arrival order. cached holds the matching flag at the
         * same index, and false for callbacks that carry none.
         */
        public final List<Object> values = new ArrayList<>();
        public final List<Boolean> cached = new ArrayList<>();
        public final List<Long> progress = new ArrayList<>();
        /**
         * This is the response of the latest success or failure, and it stays null until a
         * callback arrives.
         */
        public Response response;
        public int failures;

        private void ok(Response r, Object value, boolean cache) {
            response = r;
            values.add(value);
            cached.add(cache);
        }

        /**
         * Successes and failures are counted together over the life of this Rec, so the target
         * must include calls recorded earlier; progress calls are not counted.
         */
        public Rec await(int calls) throws Exception {
            waitFor(() -> values.size() + failures >= calls);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T last() {
            // This throws IndexOutOfBoundsException when no success was recorded. The cast is
            // unchecked, so a wrong T fails only where the caller uses the value.
            return (T) values.get(values.size() - 1);
        }

        public int code() {
            // The result is -1 while no callback has arrived.
            return response == null ? -1 : response.code();
        }

        @Override public void onSuccess(Response r) { ok(r, null, false); }
        @Override public void onSuccess(Response r, String json, boolean c) { ok(r, json, c); }
        @Override public void onSuccess(Response r, BendUser user, boolean c) { ok(r, user, c); }
        @Override public void onSuccess(Response r, BendObject object, boolean c) { ok(r, object, c); }
        @Override public void onSuccess(Response r, List<BendObject> objects, boolean c) { ok(r, objects, c); }
        @Override public void onSuccess(Response r, Number n, boolean c) { ok(r, n, c); }
        @Override public void onSuccess(Response r, BendFile file, boolean c) { ok(r, file, c); }
        @Override public void onSuccess(Response r, List<BendFile> files) { ok(r, files, false); }
        @Override public void onSuccess(Response r, BendFile file) { ok(r, file, false); }
        @Override public void onProgress(long done, long total) { progress.add(done); }
        /**
         * A failure adds nothing to values or cached, so those lists stay aligned with successes
         * only.
         */
        @Override public void onFailure(Response r, Throwable t) { response = r; failures++; }
    }
}
