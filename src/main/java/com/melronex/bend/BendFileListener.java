package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

/**
 * Basic BendListener designed to give a BendFile as the response
 */
public interface BendFileListener {

    /**
     * bm is null when a network reply was not a 200.
     */
    public void onSuccess(@Nullable Response response, @Nullable BendFile bm, boolean cachedResponse);

    public void onFailure(@Nullable Response response, @Nullable Throwable t);
}
