/*
 * Reports the end of a transfer, success or failure, and in between the number of bytes uploaded
 * so far against the total.
 */
package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

public interface BendProgressListener {
    void onSuccess(@Nullable Response response);
    void onFailure(@Nullable Response response, @Nullable Throwable error);
    void onProgress(long bytesUploaded, long bytesTotal);
}
