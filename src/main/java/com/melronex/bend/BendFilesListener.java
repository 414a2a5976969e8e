/*
 * Callbacks for a file query: either a non-null list of files with the response, or the failing
 * response and its error.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

import java.util.List;

public interface BendFilesListener {

    public void onSuccess(@Nullable Response response, @NonNull List<BendFile> files);

    public void onFailure(@Nullable Response response, @Nullable Throwable t);
}
