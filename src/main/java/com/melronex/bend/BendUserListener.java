/*
 * Callback pair: onSuccess receives the response, a BendUser and a cache flag; onFailure receives
 * the response and the error, any of which may be null.
 */
package com.melronex.bend;

import android.support.annotation.Nullable;

import com.squareup.okhttp.Response;

public interface BendUserListener {
    /**
     *
     * @param response 返回数据
     * @param user 用户对象
     */
    void onSuccess(@Nullable Response response, @Nullable BendUser user, boolean cache);

    void onFailure(@Nullable Response response, @Nullable Throwable error);
}
