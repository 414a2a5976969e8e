/*
 * Represents a link to an object in another collection as a map with _type "BendRef", _id and
 * _collection keys. It exposes an embedded _obj map, when one is present, as a BendObject.
 */
package com.melronex.bend;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class BendRef extends HashMap<String, Object> {

    private BendRef() {
        put("_type", "BendRef");
    }

    /**
     * Copies the given map only and does not call the private constructor, so _type is set only if
     * the map already contains it.
     */
    public BendRef(Map map) {
        putAll(map);
    }

    public BendRef(@NonNull String collectionName, @NonNull String objectId) {
        this();
        setObjectId(objectId);
        setCollectionName(collectionName);
    }

    void setObjectId(@NonNull String objectId) {
        put("_id", objectId);
    }

    void setCollectionName(@NonNull String collectionName) {
        put("_collection", collectionName);
    }

    @Nullable
    public BendObject getBendObject() {
        BendObject object = null;
        // Returns null when there is no _obj key. Otherwise its value is cast to Map and wrapped
        // in a new BendObject.
        if (containsKey("_obj")) {
            Map map = (Map) get("_obj");
            object = new BendObject(map);
        }
        return object;
    }
}
