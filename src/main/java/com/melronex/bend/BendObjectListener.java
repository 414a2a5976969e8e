/*
 * Receives one BendObject with a flag saying whether it came from cache, or a failure with an
 * optional response and error.
 */
package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

public interface BendObjectListener {
    void onSuccess(@Nullable Response response, @Nullable BendObject object, boolean cache);
    void onFailure(@Nullable Response response, @Nullable Throwable error);
}
