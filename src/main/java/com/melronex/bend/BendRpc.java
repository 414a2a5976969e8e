/*
 * Calls a named custom server function by POSTing the params map to /rpc/:apiKey/custom/<name>,
 * with the name passed through urlEncodeUTF8. The cache policy and the listener go to BendClient
 * unchanged, so the caller gets the raw JSON.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melronex.bend.utils.BendHttpUtils;

import java.util.Map;

public class BendRpc {

    public static void callRpc(
            @NonNull String name,
            @Nullable Map params,
            BendLruCache.CachePolicy cachePolicy,
            @Nullable BendJsonListener listener) {
        String path = "/rpc/:apiKey/custom/" + BendHttpUtils.urlEncodeUTF8(name);
        BendClient.getInstance().send("POST", path, params, cachePolicy, listener);
    }

}
