package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

/**
 * Basic BendListener designed to give no body response
 */
public interface BendListener {

    public void onSuccess(@Nullable Response response);

    /**
     * response may be null, for example when no request was made.
     */
    public void onFailure(@Nullable Response response, @Nullable Throwable t);
}
