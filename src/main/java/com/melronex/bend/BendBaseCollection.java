/*
 * Builds REST paths for one named collection and hands them to the shared BendClient, turning its
 * raw JSON callbacks into typed results. query issues a GET that may use the cache, and parses the
 * body into BendObject instances, or into mClass instances when a class was given. group posts a
 * server-side reduce, and count runs group with a counting reduce and reads one number back. Each
 * path keeps the ":apiKey" placeholder, which BendClient.send fills in, while ":collectionName" is
 * replaced here with the encoded name.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melronex.bend.utils.BendHttpUtils;
import com.melronex.bend.utils.BendJsonUtils;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/* package */abstract class BendBaseCollection {
    private final String TAG = BendBaseCollection.class.getSimpleName();
    /**
     * Name substituted, URL-encoded, into every path this class builds.
     */
    protected String mCollectionName;
    /**
     * Optional target type for parsing query results; when null, results stay plain BendObject
     * instances.
     */
    protected Class mClass;
    @SuppressWarnings("unused")
    public BendBaseCollection(String collectionName) {
        mCollectionName = collectionName;
    }
    @SuppressWarnings("unused")
    public BendBaseCollection(@NonNull String collectionName, @Nullable Class klass) {
        this(collectionName);
        mClass = klass;
    }
    @SuppressWarnings("unused")
    public void query(@Nullable BendQuery query, @Nullable String[] resolve, final BendLruCache.CachePolicy cachePolicy, @Nullable final BendObjectsListener listener) {
        String path = "/appdata/:apiKey/:collectionName/";
        path = path.replace(":collectionName", BendHttpUtils.urlEncodeUTF8(mCollectionName));
        // Tracks whether "?" was already written so the resolve list joins with "&" instead. For
        // example, a query plus resolve ["owner"] yields ".../name/?<query>&<resolves>", and
        // resolve alone yields ".../name/?<resolves>".
        boolean isParamsStarted = false;
        if (query != null) {
            isParamsStarted = true;
            path += "?" + query.toQueryString();
        }
        if (resolve != null && resolve.length > 0) {
            path += (isParamsStarted ? "&" : "?") + BendHttpUtils.resolvesToString(resolve);
        }
        BendClient.getInstance().send("GET", path, null, cachePolicy, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, @Nullable String contentString, boolean isCache) {
                ArrayList<BendObject> bendObjects = new ArrayList<>();
                // Cached content is parsed without a response, and a live response is parsed only
                // on HTTP 200. Any other status still reaches onSuccess, but with an empty list.
                if (isCache || (response != null && response.code() == 200)) {
                    if (mClass == null) {
                        bendObjects.addAll(BendJsonUtils.bendObjectsFromJson(contentString));
                    } else {
                        bendObjects.addAll(BendJsonUtils.customBendObjectsFromJson(contentString, mClass));
                    }
                }
                if (listener != null) {
                    listener.onSuccess(response, bendObjects, isCache);
                }
            }
            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) {
                    listener.onFailure(response, throwable);
                }
            }
        });
    }
    @SuppressWarnings("unused")
    public void group(@Nullable BendQuery query, @NonNull BendReduceFunction reduce, @Nullable List<String> fields, @Nullable final BendJsonListener listener) {
        String path = "/appdata/:apiKey/:collectionName/_group/";
        path = path.replace(":collectionName", BendHttpUtils.urlEncodeUTF8(mCollectionName));
        // Becomes the JSON POST body; "key" is left out when fields is null, and "condition" is
        // left out when query is null.
        HashMap<String, Object> params = new HashMap<>();
        if (fields != null) {
            params.put("key", fields);
        }
        params.put("initial", reduce.jsonStringRepresentationForInitialValue(fields));
        params.put("reduce", reduce.jsonStringRepresentationForFunction(fields));
        if (query != null) {
            params.put("condition", query.toQuery());
        }
        // Always NetworkOnly, so group results are never read from or written to the cache.
        BendClient.getInstance().send("POST", path, params, BendLruCache.CachePolicy.NetworkOnly, listener);
    }
    public void count(@Nullable BendQuery query, @Nullable List<String> fields, @Nullable final BendNumberListener listener) {
        group(query, BendReduceFunction.Count(), fields, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, @Nullable String contentString, boolean isCache) {
                // Stays 0 on a non-200 response, on an empty group list, or when "count" isn't a
                // Number, in which case the ClassCastException is caught below.
                Number count = 0;
                if (response != null && response.code() == 200) {
                    ArrayList<HashMap<String, Object>> groups = BendJsonUtils.mapsFromJson(contentString);
                    if (groups.size() > 0) {
                        try {
                            // Only the first group is read, so when several key fields split the
                            // data, the result is the count of whichever group the server returns
                            // first.
                            count = (Number) groups.get(0).get("count");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (listener != null) {
                    listener.onSuccess(response, count, isCache);
                }
            }
            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) {
                    listener.onFailure(response, throwable);
                }
            }
        });
    }
}
