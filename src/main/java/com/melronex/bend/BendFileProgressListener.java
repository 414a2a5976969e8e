/*
 * Callbacks for an upload that creates a file record: progress counts, then either the saved file
 * with its response, or a failure.
 */
package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

public interface BendFileProgressListener {

    public void onSuccess(@Nullable Response response, @Nullable BendFile bm);

    public void onProgress(long progress, long max);

    public void onFailure(@Nullable Response response, @Nullable Throwable t);
}
