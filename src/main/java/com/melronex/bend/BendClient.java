/*
 * Holds the process-wide HTTP client, credentials and main-thread Handler that every request goes
 * through. initialize must run first, on the main thread: it stores the settings, builds the
 * client, then sets up the installation record and the LRU cache keyed by app version; until then
 * send and upload throw. send builds the URL, picks the Authorization header from the per-call
 * flags, the token or the current user, optionally answers from the cache, then enqueues the
 * network call. Every listener callback is posted back through the Handler, and upload reports its
 * progress the same way.
 */
package com.melronex.bend;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.melronex.bend.utils.BendHttpUtils;
import com.melronex.bend.utils.BendJsonUtils;
import com.melronex.bend.utils.BendSharedPreferenceStorage;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

@SuppressWarnings("unused")
public class BendClient {
    private final String TAG = BendClient.class.getSimpleName();
    private boolean mIsInitialized;
    private OkHttpClient mHttpClient;
    private String mBaseUrl;
    private String mApiKey;
    private String mApiSecret;
    private String mApiMasterSecret;
    private String mAuthToken;
    /**
     * Created inside initialize, which runs on the main thread, so callbacks posted to it run on
     * the main thread.
     */
    private Handler mHandler;
    /**
     * True only while runOnBehalfOfMaster's runnable runs; send reads it synchronously while
     * building headers, before anything is enqueued.
     */
    private boolean mIsNextCallOnBehalfOfMaster;
    private boolean mIsNextCallAnonymously;
    @NonNull
    static BendClient getInstance() {
        return Holder.INSTANCE;
    }
    public static void initialize(@NonNull Context context, @NonNull String baseUrl, @NonNull String apiKey, @NonNull String apiSecret, @Nullable String apiMasterSecret) {
        // The Handler created in initializeInternal binds to the calling thread's Looper, and all
        // callbacks are delivered through it, so this must be the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call BendClient::initialize() from main thread!");
        }
        // Order matters: storage is set up before anything that may read it, and the installation
        // must exist before its app version becomes the cache version, with "0" used when the
        // version is absent.
        BendSharedPreferenceStorage.getInstance().init(context);
        getInstance().initializeInternal(baseUrl, apiKey, apiSecret, apiMasterSecret);
        BendInstallation.initializeCurrentInstallation(context);
        BendLruCache.getInstance().initialize(context, BendInstallation.getCurrentInstallation().getAppVersion() != null ? BendInstallation.getCurrentInstallation().getAppVersion() : "0");
    }
    private void initializeInternal(@NonNull String baseUrl, @NonNull String apiKey, @NonNull String apiSecret, @Nullable String apiMasterSecret) {
        mBaseUrl = baseUrl;
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        mApiMasterSecret = apiMasterSecret;
        mHttpClient = new OkHttpClient();
        // A write timeout of 0 disables OkHttp's write timeout, so large request bodies are not
        // cut off.
        mHttpClient.setWriteTimeout(0, TimeUnit.MILLISECONDS);
        mHandler = new Handler();
        mIsInitialized = true;
    }
    public static void setAuthToken(@Nullable String authToken) {
        getInstance().mAuthToken = authToken;
    }
    @Nullable
    public static String getAuthToken() {
        return getInstance().mAuthToken;
    }
    @SuppressWarnings("unused")
    public static void runOnBehalfOfMaster(Runnable runnable) {
        // Only requests whose send call runs inside the runnable see the flag. Headers are chosen
        // synchronously in send, so resetting the flag afterwards does not affect network work
        // already enqueued.
        getInstance().mIsNextCallOnBehalfOfMaster = true;
        runnable.run();
        getInstance().mIsNextCallOnBehalfOfMaster = false;
    }
    @SuppressWarnings("unused")
    public static void runAnonymously(Runnable runnable) {
        getInstance().mIsNextCallAnonymously = true;
        runnable.run();
        getInstance().mIsNextCallAnonymously = false;
    }
    void send(@NonNull final String method, @NonNull String path, final @Nullable Map<String, Object> params, final BendLruCache.CachePolicy cachePolicy, final @Nullable BendJsonListener listener) {
        checkInitialized();
        Request.Builder builder = new Request.Builder().addHeader("Accept", "application/json");
        // Paths arrive with a ":apiKey" placeholder that is replaced here; the resulting URL is
        // also the cache key used below.
        String url = mBaseUrl + path.replace(":apiKey", BendHttpUtils.urlEncodeUTF8(mApiKey));
        String contentString = null;
        switch (method) {
            case "GET": {
                builder.get();
                // GET params go into the query string, joined with "&" when the path already has
                // one; for example "/x/?a=1" plus params gives "/x/?a=1&<params>".
                if (params != null && params.size() > 0) {
                    if (!url.contains("?")) {
                        url += "?";
                    } else {
                        url += "&";
                    }
                    contentString = BendHttpUtils.urlEncodeUTF8(params);
                    url += contentString;
                }
                break;
            }
            case "DELETE":
            case "POST":
            case "PUT": {
                RequestBody body = null;
                // Without params the body stays null and is passed to the builder as it is.
                if (params != null && params.size() > 0) {
                    contentString = BendJsonUtils.mapToJson(params);
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), contentString);
                }
                switch (method) {
                    case "DELETE": {
                        builder.delete(body);
                        break;
                    }
                    case "POST": {
                        builder.post(body);
                        break;
                    }
                    case "PUT": {
                        builder.put(body);
                        break;
                    }
                }
                break;
            }
        }
        builder.url(url);
        // Precedence is: anonymous (API key and secret), then master (API key and master secret),
        // then a stored token under the "Bend" scheme, then the current user's username and
        // password. With none of these the request carries no Authorization header.
        if (mIsNextCallAnonymously) {
            String user = mApiKey;
            String password = mApiSecret;
            builder.addHeader("Authorization", "Basic " + BendHttpUtils.generateBasicAuthHeaderValue(user, password));
        } else if (mIsNextCallOnBehalfOfMaster) {
            String user = mApiKey;
            String password = mApiMasterSecret;
            builder.addHeader("Authorization", "Basic " + BendHttpUtils.generateBasicAuthHeaderValue(user, password));
        } else if (!TextUtils.isEmpty(mAuthToken)) {
            builder.addHeader("Authorization", "Bend " + mAuthToken);
        } else if (BendUser.getCurrentUser() != null){
            String user = BendUser.getCurrentUser().getUsername();
            String password = BendUser.getCurrentUser().getPassword();
            builder.addHeader("Authorization", "Basic " + BendHttpUtils.generateBasicAuthHeaderValue(user, password));
        }
        Request request = builder.build();
        Log.d(TAG, "=======================================");
        Log.d(TAG, "Request: " + request.method());
        Log.d(TAG, "CachePolicy: " + cachePolicy.toString());
        Log.d(TAG, "=======================================");
        switch (cachePolicy) {
            // Never touches the network. A hit posts onSuccess with isCache true, a miss posts
            // onFailure(null, null), and an uninitialized cache posts neither callback.
            case CacheOnly: {
                if (BendLruCache.getInstance().isInitialized()) {
                    if (BendLruCache.getInstance().contains(url)) {
                        final String contentStringFromCache = BendLruCache.getInstance().getStringOrNull(url);
                        Log.d(TAG, "=======================================");
                        Log.d(TAG, "Response: cache");
                        if (contentStringFromCache != null) {
                            Log.d(TAG, "Content: " + contentStringFromCache);
                        }
                        Log.d(TAG, "=======================================");
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(null, contentStringFromCache, true);
                                }
                            });
                        }
                    } else {
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(null, null);
                                }
                            });
                        }
                    }
                }
                return;
            }
            // A hit is delivered first and the request still goes out, so the listener can receive
            // two onSuccess calls: the cached one, then the live one.
            case CacheThenNetwork: {
                if (BendLruCache.getInstance().isInitialized() && BendLruCache.getInstance().contains(url)) {
                    final String contentStringFromCache = BendLruCache.getInstance().getStringOrNull(url);
                    Log.d(TAG, "=======================================");
                    Log.d(TAG, "Response: cache");
                    if (contentStringFromCache != null) {
                        Log.d(TAG, "Content: " + contentStringFromCache);
                    }
                    Log.d(TAG, "=======================================");
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(null, contentStringFromCache, true);
                            }
                        });
                    }
                }
                break;
            }
            case NetworkOnly: {
                break;
            }
            // Any other policy returns without sending anything or calling the listener.
            default: {
                return;
            }
        }
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                Log.d(TAG, "=======================================");
                Log.d(TAG, "Response: " + e);
                Log.d(TAG, "=======================================");
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(null, e);
                        }
                    });
                }
            }
            @Override
            public void onResponse(final Response response) throws IOException {
                ResponseBody body = response.body();
                // string() reads the whole body into memory and closes it.
                final String contentString = body != null ? body.string() : null;
                if (contentString != null) {
                    // Only successful GETs under CacheThenNetwork refresh the cache, keyed by the
                    // request's final URL.
                    if (TextUtils.equals("GET", method) && response.code() == 200 && cachePolicy == BendLruCache.CachePolicy.CacheThenNetwork) {
                        if (BendLruCache.getInstance().isInitialized()) {
                            BendLruCache.getInstance().put(response.request().url().toString(), contentString);
                        }
                    }
                }
                Log.d(TAG, "=======================================");
                Log.d(TAG, "Response: " + response.toString());
                if (contentString != null) {
                    Log.d(TAG, "Content: " + contentString);
                }
                Log.d(TAG, "=======================================");
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Every HTTP response, whatever its status, goes to onSuccess with
                            // isCache false, so callers must check the code. A missing body is
                            // passed as "".
                            listener.onSuccess(response, contentString != null ? contentString : "", false);
                        }
                    });
                }
            }
        });
    }
    /**
     * PUTs raw bytes to the given url with no Authorization or Accept header, sent as the given
     * content type. Progress is reported on the Handler thread.
     */
    void upload(@NonNull String url, @NonNull final byte[] content, @NonNull final String contentType, @Nullable final BendProgressListener listener) {
        checkInitialized();
        Request.Builder builder = new Request.Builder();
        // The stream is built once, outside writeTo, and is read to its end as the body is
        // written.
        final InputStream inputStream = new ByteArrayInputStream(content);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }
            @Override
            public long contentLength() {
                return content.length;
            }
            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    source = Okio.source(inputStream);
                    long total = 0;
                    long read;
                    // Copies up to 8192 bytes per read, flushes after each read and posts the
                    // running total. For 20000 bytes read in full chunks, the listener sees 8192,
                    // 16384 and 20000, each against a length of 20000.
                    while ((read = source.read(sink.buffer(), 8192)) != -1) {
                        total += read;
                        sink.flush();
                        if (listener != null) {
                            final long finalTotal = total;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(finalTotal, contentLength());
                                }
                            });
                        }
                    }
                } finally {
                    // Closing the Okio source also closes the byte array stream it wraps.
                    Util.closeQuietly(source);
                }
            }
        };
        builder.put(body);
        builder.url(url);
        Request request = builder.build();
        Log.d(TAG, request.toString());
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(null, e);
                        }
                    });
                }
            }
            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is not used, but closing it releases the connection to the pool.
                Util.closeQuietly(response.body());
                // Reached for any HTTP response, so an error status still reports onSuccess.
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(response);
                        }
                    });
                }
            }
        });
    }
    /**
     * The Holder class is loaded on the first getInstance call, so the single instance is created
     * once, on first use, under the JVM's class initialization rules.
     */
    private static class Holder {
        static final BendClient INSTANCE = new BendClient();
    }
    /**
     * Guards send and upload, which rely on the client, base URL, keys and Handler that
     * initializeInternal sets.
     */
    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("Call BendClient::initialize() before use!");
        }
    }
}
