/*
 * Sends REST requests for one named collection of app data and turns the JSON replies into
 * BendObject results for a caller's listener. Each method builds a path from a template and
 * substitutes the collection name and id after passing them through BendHttpUtils.urlEncodeUTF8.
 * The :apiKey placeholder is left as it is. A method can append a resolve query and then hands the
 * request to the shared BendClient instance. Each callback reports a failure with a null error
 * when a non-cached reply is missing or lacks the expected status. A cached reply is accepted
 * whatever its response.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melronex.bend.utils.BendHttpUtils;
import com.melronex.bend.utils.BendJsonUtils;
import com.squareup.okhttp.Response;

public class BendObjectCollection extends BendBaseCollection {
    private final String TAG = BendObjectCollection.class.getSimpleName();

    public BendObjectCollection(@NonNull String collectionName) {
        super(collectionName);
    }

    public BendObjectCollection(@NonNull String collectionName, @Nullable Class klass) {
        super(collectionName, klass);
    }

    public void load(
            @NonNull String id,
            @Nullable String[] resolve,
            BendLruCache.CachePolicy cachePolicy,
            @Nullable final BendObjectListener listener) {
        String path = "/appdata/:apiKey/:collectionName/:id/";
        path = path.replace(":collectionName", BendHttpUtils.urlEncodeUTF8(mCollectionName)).replace(":id", BendHttpUtils.urlEncodeUTF8(id));
        // The query string is added only for a non-empty array, so a null or zero-length resolve
        // gives a bare path ending in the id and a slash.
        if (resolve != null && resolve.length > 0) {
            path = path + "?" + BendHttpUtils.resolvesToString(resolve);
        }
        BendClient.getInstance().send("GET", path, null, cachePolicy, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cache) {
                // A cached result passes even when response is null. Only a live reply that is
                // missing or not 200 becomes a failure, and the listener gets a null Throwable
                // because no exception occurred.
                if (!cache && (response == null || response.code() != 200)) {
                    if (listener != null) {
                        listener.onFailure(response, null);
                    }
                } else {
                    // The listener gets whatever bendObjectFromJson builds, together with the
                    // cache flag, so it can tell a stored copy from a fresh one.
                    BendObject object = BendJsonUtils.bendObjectFromJson(json);
                    if (listener != null) {
                        listener.onSuccess(response, object, cache);
                    }
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }
        });
    }

    /**
     * Refreshes an object in place. It fetches by the object's _id with NetworkOnly, so the cache
     * cannot answer, then reports the caller's own instance rather than the fetched copy. The _id
     * value is cast to String, so a non-string id throws ClassCastException before any request is
     * made.
     */
    public void reload(@NonNull final BendObject object, @Nullable String[] resolve, @Nullable final BendObjectListener listener) {
        load((String) object.get("_id"), resolve, BendLruCache.CachePolicy.NetworkOnly, new BendObjectListener() {
            @Override
            public void onSuccess(@Nullable Response response, BendObject reloadedObject, boolean cache) {
                // load has already filtered status codes with the same rule, so this branch
                // repeats that check on what load forwards.
                if (!cache && (response == null || response.code() != 200)) {
                    if (listener != null) {
                        listener.onFailure(response, null);
                    }
                } else {
                    // replacing fetched data
                    object.putAll(reloadedObject);
                    // putAll only adds or overwrites keys, so fields missing from the reply stay
                    // on the local object with their old values.
                    if (listener != null) {
                        listener.onSuccess(response, object, cache);
                    }
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }
        });
    }

    /**
     * Always bypasses the cache. The resolve query is built the same way as in load, and the reply
     * body is never parsed.
     */
    public void delete(
            @NonNull String id,
            @Nullable String[] resolve,
            @Nullable final BendListener listener) {
        String path = "/appdata/:apiKey/:collectionName/:id/";
        path = path.replace(":collectionName", BendHttpUtils.urlEncodeUTF8(mCollectionName)).replace(":id", BendHttpUtils.urlEncodeUTF8(id));
        if (resolve != null && resolve.length > 0) {
            path = path + "?" + BendHttpUtils.resolvesToString(resolve);
        }
        BendClient.getInstance().send("DELETE", path, null, BendLruCache.CachePolicy.NetworkOnly, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cache) {
                // Only 204 counts as success. Any other live status, 200 included, goes to
                // onFailure with a null error.
                if (!cache && (response == null || response.code() != 204)) {
                    if (listener != null) {
                        listener.onFailure(response, null);
                    }
                } else {
                    if (listener != null) listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) listener.onFailure(response, error);
            }
        });
    }

    /**
     * Chooses create or update by the id. For example, an id of null or "" gives POST to
     * /appdata/:apiKey/<collection>/, while an id of "a1" gives PUT to
     * /appdata/:apiKey/<collection>/a1/. The object itself is the request body, and on success the
     * fields in the reply are merged back into that same object.
     */
    public void save(
            @NonNull final BendObject object,
            @Nullable String[] resolve,
            @Nullable final BendListener listener) {
        //build path
        String objectId = object.getId();
        boolean isObjectIdPresents = (!TextUtils.isEmpty(objectId));
        String path;
        if (isObjectIdPresents) {
            path = "/appdata/:apiKey/:collectionName/:id/";
        } else {
            path = "/appdata/:apiKey/:collectionName/";
        }
        path = path.replace(":collectionName", BendHttpUtils.urlEncodeUTF8(mCollectionName));
        // The id-less template has no :id to replace, so the substitution runs only when an id
        // exists.
        if (isObjectIdPresents) {
            path = path.replace(":id", BendHttpUtils.urlEncodeUTF8(objectId));
        }
        if (resolve != null && resolve.length > 0) {
            path = path + "?" + BendHttpUtils.resolvesToString(resolve);
        }

        //choose http method
        String method = (isObjectIdPresents) ? "PUT" : "POST";

        //run request
        BendClient.getInstance().send(method, path, object, BendLruCache.CachePolicy.NetworkOnly, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cache) {
                // && binds tighter than ||, so this reads as: no response, or a code that is
                // neither 200 nor 201. Both codes are accepted for POST and for PUT alike.
                if (!cache && (response == null || response.code() != 200 && response.code() != 201)) {
                    if (listener != null) {
                        listener.onFailure(response, null);
                    }
                } else {
                    object.putAll(BendJsonUtils.bendObjectFromJson(json));
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }
        });
    }

}
