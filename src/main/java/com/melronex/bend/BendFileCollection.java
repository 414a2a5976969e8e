/*
 * Runs file-record operations against the "/blob/:apiKey/" REST path through the shared
 * BendClient, and turns its JSON callbacks into calls on typed listeners. Query and load parse the
 * reply into BendFile objects, while delete and save report only success or failure by status
 * code. Save merges the server's reply into the caller's object, and every upload depends on that.
 * An upload saves the file record first, which puts "_uploadUrl" into the object, and only then
 * sends the bytes. The bitmap and filename uploads add steps: they create a record and save it,
 * then go through the byte upload, which saves once more before sending.
 */
package com.melronex.bend;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.melronex.bend.utils.BendHttpUtils;
import com.melronex.bend.utils.BendJsonUtils;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Allows operations on Bmd File e.g. Save, Query, Load, Delete, Upload
 */
public class BendFileCollection {

    /**
     * Query Bmd File matching the specified BendQuery
     */
    public void query(@Nullable BendQuery query, @Nullable String[] resolves, BendLruCache.CachePolicy cachePolicy,
                      @Nullable final BendFilesListener listener) {
        // The query string starts after the trailing slash. With a query, the resolves are joined
        // by "&"; without one, they open with "?". For example, query text "a=1" plus resolves
        // gives "/blob/:apiKey/?a=1&" followed by the resolves text.
        String path = "/blob/:apiKey/";
        boolean hasQueryString = false;
        if (query != null) {
            hasQueryString = true;
            path += "?" + query.toQueryString();
        }
        if (resolves != null && resolves.length > 0) {
            path += (hasQueryString ? "&" : "?") + BendHttpUtils.resolvesToString(resolves);
        }

        BendClient.getInstance().send("GET", path, null, cachePolicy, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cachedResponse) {
                ArrayList<BendFile> objects = new ArrayList<BendFile>();

                // A cached reply always counts. A network reply with a status other than 200 still
                // reaches onSuccess, with an empty list.
                if (cachedResponse || (response != null && response.code() == 200)) {
                    objects.addAll(BendJsonUtils.bendBlobsFromJson(json));
                }

                if (listener != null) listener.onSuccess(response, objects);
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) listener.onFailure(response, throwable);
            }
        });
    }

    /**
     * Load Bmd File with the specified id
     * REST call: GET /blob/:apiKey/:_id
     */
    public void load(@NonNull String id, @Nullable String[] resolves, BendLruCache.CachePolicy cachePolicy,
                     @Nullable final BendFileListener listener) {

        // The id is spliced in as given, which leaves a trailing slash before any "?" for
        // resolves.
        String path = "/blob/:apiKey/:id/".replace(":id", id);
        if (resolves != null && resolves.length > 0) {
            path += "?" + BendHttpUtils.resolvesToString(resolves);
        }

        BendClient.getInstance().send("GET", path, null, cachePolicy, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cachedResponse) {
                BendFile object = null;

                // On a network status other than 200, onSuccess is still called, with a null file.
                if (cachedResponse || (response != null && response.code() == 200)) {
                    object = BendJsonUtils.bendBlobFromJson(json);
                }

                if (listener != null) listener.onSuccess(response, object, cachedResponse);
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) listener.onFailure(response, throwable);
            }
        });
    }

    /**
     * Delete the Bmd File with the specified id
     * REST call: DELETE /blob/:apiKey/:_id
     */
    public void delete(final @NonNull String id, final @Nullable String[] resolves, final @Nullable BendListener listener) {

        String path = "/blob/:apiKey/:id/".replace(":id", id);
        if (resolves != null && resolves.length > 0) {
            path += "?" + BendHttpUtils.resolvesToString(resolves);
        }

        // Deletes always go to the network, bypassing the cache.
        BendClient.getInstance().send("DELETE", path, null, BendLruCache.CachePolicy.NetworkOnly, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cachedResponse) {
                // Only 204, or a cached reply, counts as deleted. Even a 200 goes to onFailure
                // with a null throwable.
                if (cachedResponse || (response != null && response.code() == 204)) {
                    if (listener != null) listener.onSuccess(response);
                } else {
                    if (listener != null) listener.onFailure(response, null);
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) listener.onFailure(response, throwable);
            }
        });
    }

    /**
     * Upload a Bitmap to file storage as a PNG
     */
    public void upload(final @NonNull BendFile object, @NonNull Bitmap bitmap, final @Nullable BendProgressListener listener) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The whole image is buffered in
        // memory before the upload.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();
        upload(object, byteArray, "image/png", listener);
    }

    /**
     * Upload a byte[] to file storage using the file's upload url
     */
    public void upload(final @NonNull BendFile object, final @NonNull byte[] bytes, String mimeType, final @Nullable BendProgressListener listener) {

        // These are written into the record before it is saved, so the server receives them. Size
        // is the byte count as decimal text; for example, 2048 bytes becomes "2048".
        object.put("mimeType", mimeType);
        object.put("size", String.valueOf(bytes.length));

        // BendFileCollection holds no fields, so a fresh instance behaves the same as this one.
        new BendFileCollection().save(object, null, new BendListener() {
            @Override
            public void onSuccess(@Nullable Response response) {
                // The target is the "_uploadUrl" that the save's reply put into the object; a failed
                // save goes to onFailure and nothing is uploaded. Only a 200 from the upload counts
                // as success; any other status goes to onFailure with a null throwable.
                BendClient.getInstance().upload((String) object.get("_uploadUrl"), bytes, mimeType, new BendProgressListener() {
                    @Override
                    public void onSuccess(@Nullable Response response) {
                        if (response != null && response.code() == 200) {
                            if (listener != null) listener.onSuccess(response);
                        } else {
                            if (listener != null) listener.onFailure(response, null);
                        }
                    }

                    @Override
                    public void onProgress(long progress, long max) {
                        if (listener != null) listener.onProgress(progress, max);
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        if (listener != null) listener.onFailure(response, throwable);
                    }

                });
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) listener.onFailure(response, throwable);
            }
        });
    }

    /**
     * Upload a file
     */
    public void upload(@NonNull final String filename, boolean isPublic, final @NonNull byte[] bytes, String mimeType, final @Nullable BendFileProgressListener listener) {

        // The record is saved here and then saved again inside the byte upload. Once the first
        // reply has put an "_id" into bendFile, that second save is a PUT.
        final BendFile bendFile = new BendFile(isPublic);
        bendFile.setFileName(filename);
        save(bendFile, null, new BendListener() {
            @Override
            public void onSuccess(@Nullable Response response) {
                upload(bendFile, bytes, mimeType, new BendProgressListener() {
                    @Override
                    public void onSuccess(@Nullable Response response) {
                        // The listener receives the same bendFile instance, which now holds the
                        // fields merged from both save replies.
                        if (listener != null)
                            listener.onSuccess(response, bendFile);
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        if (listener != null) listener.onProgress(progress, total);
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        if (listener != null) listener.onFailure(response, throwable);
                    }
                });
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) listener.onFailure(response, throwable);
            }
        });
    }

    /**
     * @param workflow - Name the bmd custom workflow that should be triggered on file create/update
     */
    public void upload(@NonNull final Bitmap bitmap, final @Nullable String fileName,
                       boolean isPublic, final @Nullable String workflow,
                       final @Nullable BendFileProgressListener listener) {

        final BendFile bendFile = new BendFile(isPublic);
        bendFile.setFileName(fileName);
        bendFile.setWorkflow(workflow);

        save(bendFile, null, new BendListener() {
            @Override
            public void onSuccess(@Nullable Response response) {
                // This goes through the bitmap overload, so the content is always sent as PNG with
                // mime type "image/png". The record is also saved a second time before the bytes
                // go out.
                upload(bendFile, bitmap, new BendProgressListener() {
                    @Override
                    public void onSuccess(@Nullable Response response) {
                        if (listener != null)
                            listener.onSuccess(response, bendFile);
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        if (listener != null) listener.onProgress(progress, total);
                    }

                    @Override
                    public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                        if (listener != null) listener.onFailure(response, throwable);
                    }
                });
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) listener.onFailure(response, throwable);
            }
        });
    }

    /**
     * Save Bmd File
     * If Bmd File has an id then does a Bmd update, otherwise does a Bmd insert
     * REST calls: POST/PUT /blob/:apiKey/
     */
    public void save(final @NonNull BendFile object, final @Nullable String[] resolves, final @Nullable BendListener listener) {
        String objectId = object.getId();
        boolean shouldUpdate = false;
        String path = "/blob/:apiKey/";
        // A null or empty id both mean insert, which is a POST to the collection path. Otherwise
        // the save is a PUT to the record's own path.
        if (!TextUtils.isEmpty(objectId)) {
            shouldUpdate = true;
            path += ":id/";
        }

        // The id is URL-encoded before it replaces the ":id" placeholder.
        if (shouldUpdate) path = path.replace(":id", BendHttpUtils.urlEncodeUTF8(objectId));
        if (resolves != null && resolves.length > 0) path += "?" + BendHttpUtils.resolvesToString(resolves);

        String method = shouldUpdate ? "PUT" : "POST";
        // The object itself is the request body, and saves never use the cache.
        BendClient.getInstance().send(method, path, object, BendLruCache.CachePolicy.NetworkOnly, new BendJsonListener() {
            @Override
            public void onSuccess(@Nullable Response response, String json, boolean cachedResponse) {
                // A 200 or 201 counts as success. The reply's fields are then merged into the
                // caller's object, overwriting same-named keys; this is how "_id" and "_uploadUrl"
                // reach the uploads above. Any other status goes to onFailure with a null
                // throwable.
                if (cachedResponse || (response != null && (response.code() == 200 || response.code() == 201))) {
                    object.putAll(BendJsonUtils.bendBlobFromJson(json));
                    if (listener != null) listener.onSuccess(response);
                } else {
                    if (listener != null) listener.onFailure(response, null);
                }
            }

            @Override
            public void onFailure(@Nullable Response response, @Nullable Throwable throwable) {
                if (listener != null) listener.onFailure(response, throwable);
            }
        });
    }

}
