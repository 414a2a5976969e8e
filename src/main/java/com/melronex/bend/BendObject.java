/*
 * Holds a server record as a string-keyed map. It offers typed reads of the "_id", "_acl" and
 * "_bmd" entries, and of the creation and update times kept in "_bmd".
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melronex.bend.utils.BendDateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A Bmd object held as a map of its fields
 */
@SuppressWarnings("unchecked")
public class BendObject extends HashMap<String, Object> {

    public BendObject() {
        super();
    }

    public BendObject(@NonNull Map map) {
        putAll(map);
    }

    @Nullable
    public String getId() {
        return (String) get("_id");
    }

    public void setId(@NonNull String id) {
        put("_id", id);
    }

    @Nullable
    public Map getBmd() {
        return (Map) get("_bmd");
    }

    @Nullable
    public Map getAcl() {
        return (Map) get("_acl");
    }

    @Nullable
    public Double getCreatedAt() {
        // Times are read from the "_bmd" map as Double, and the result is null if that map or the
        // key is absent.
        return getBmd() != null ? ((Double) getBmd().get("createdAt")) : null;
    }

    @Nullable
    public Date getCreatedAtDate() {
        // longValue drops the fraction before the conversion.
        return getCreatedAt() != null ? BendDateUtils.dateFromBendDate(getCreatedAt().longValue()) : null;
    }

    public long getCreatedAtReducingNanos() {
        Double bendDate = getCreatedAt();
        // A missing timestamp is returned as 0.
        return bendDate != null ? BendDateUtils.timestampReducingNanos(bendDate) : 0;
    }

    @Nullable
    public Double getUpdatedAt() {
        return getBmd() != null ? ((Double) getBmd().get("updatedAt")) : null;
    }

    @Nullable
    public Date getUpdatedAtDate() {
        return getUpdatedAt() != null ? BendDateUtils.dateFromBendDate(getUpdatedAt().longValue()) : null;
    }

    public long getUpdatedAtReducingNanos() {
        Double bendDate = getUpdatedAt();
        return bendDate != null ? BendDateUtils.timestampReducingNanos(bendDate) : 0;
    }

    /**
     * A null value removes the key, so containsKey reports false for fields that were never set or
     * were cleared.
     */
    protected void setNullOrValue(@NonNull String key, @Nullable Object value) {
        if (value != null) {
            put(key, value);
        } else {
            remove(key);
        }
    }

}
