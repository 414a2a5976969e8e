/*
 * Receives a non-null list of BendObjects with a cache flag on success, or a failure carrying an
 * optional HTTP response and error.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

import java.util.List;

public interface BendObjectsListener {
    void onSuccess(@Nullable Response response, @NonNull List<BendObject> objects, boolean cache);
    void onFailure(@Nullable Response response, @Nullable Throwable error);
}
