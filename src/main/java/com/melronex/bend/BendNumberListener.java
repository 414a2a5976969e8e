package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

/**
 * BendListener designed to give a number as the response
 */
public interface BendNumberListener {

    /**
     * n may be null. cachedResponse marks a value served from the cache.
     */
    public void onSuccess(@Nullable Response response, @Nullable Number n, boolean cachedResponse);

    public void onFailure(@Nullable Response response, @Nullable Throwable t);
}
