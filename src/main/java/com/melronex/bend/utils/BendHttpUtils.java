/*
 * Static helpers that build pieces of HTTP requests: a Base64 value for Basic credentials, a
 * resolve query parameter from a list of names, and UTF-8 URL-encoded text for single strings or
 * whole maps of form-style pairs. The map encoder calls the single-string encoder on each key and
 * value.
 */
package com.melronex.bend.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class BendHttpUtils {

    /**
     * generate basic authentication header value
     */
    @Nullable
    public static String generateBasicAuthHeaderValue(@NonNull String username,
                                                      @NonNull String password) {
        String credentials = String.format("%s:%s", username, password);
        String value = null;
        try {
            // Joins the two parts with a colon, so "ann" and "x" give "ann:x" before encoding;
            // NO_WRAP keeps the Base64 output free of line breaks so it fits in one header line.
            // The result is null only when UTF-8 encoding throws.
            value = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    @NonNull
    public static String resolvesToString(@NonNull String[] resolve) {
        boolean first = true;
        StringBuilder str = new StringBuilder("resolve=");
        for (String r : resolve) {
            // Only the first name is added without a leading comma: {"a","b"} gives "resolve=a,b",
            // and an empty array gives just "resolve=".
            if (first) {
                str = str.append(r);
            } else {
                str = str.append(String.format(",%s", r));
            }
            first = false;
        }
        return str.toString();
    }

    @Nullable
    public static String urlEncodeUTF8(@NonNull String s) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    @NonNull
    public static String urlEncodeUTF8(@NonNull Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        // Pairs follow the map's iteration order and are joined with &, so {q: "a b"} gives
        // "q=a+b". Each value must be non-null because toString is called on it, and a pair is
        // left out when either encoding returns null.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            String encodedKey = BendHttpUtils.urlEncodeUTF8(entry.getKey());
            String encodedValue = BendHttpUtils.urlEncodeUTF8(entry.getValue().toString());
            if (encodedKey != null && encodedValue != null) {
                sb.append(String.format("%s=%s", encodedKey, encodedValue));
            }
        }
        return sb.toString();
    }
}
