package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

/**
 * Basic BendListener designed to give a json string as the response
 */
public interface BendJsonListener {

    /**
     * Callers accept a cached reply without checking response, which may be null.
     */
    public void onSuccess(@Nullable Response response, @Nullable String json, boolean cachedResponse);

    public void onFailure(@Nullable Response response, @Nullable Throwable t);
}
