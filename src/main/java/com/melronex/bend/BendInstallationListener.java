package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

/**
 * Basic BendListener designed to give a BendInstallation as the response
 */
public interface BendInstallationListener {

    /**
     * bm is null when the stored installation record was not found.
     */
    public void onSuccess(@Nullable Response response, @Nullable BendInstallation bm, boolean cachedResponse);

    public void onFailure(@Nullable Response response, @Nullable Throwable t);
}
