/*
 * Converts between JSON text and Bend model objects, using Gson-parsed maps as the middle step.
 * Each single-object reader goes through mapFromJson, and each list reader goes through
 * mapsFromJson. The resulting maps are then wrapped in a BendObject, BendUser, BendFile or a
 * caller-supplied BendObject subclass. Both parsers turn a null parse result into an empty map or
 * list, so the readers return empty models rather than null.
 */
package com.melronex.bend.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melronex.bend.BendFile;
import com.melronex.bend.BendObject;
import com.melronex.bend.BendUser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BendJsonUtils {

    /**
     * Returns {@link BendObject} instance with custom class
     */
    @Nullable
    public static BendObject customBendObjectFromMap(@NonNull Map source, @NonNull Class benObjectSubclass) {
        BendObject bendObject = null;
        try {
            // The subclass needs an accessible no-argument constructor. When it cannot be created,
            // the exception is printed, putAll is skipped, and null is returned.
            bendObject = (BendObject) benObjectSubclass.newInstance();
            bendObject.putAll(source);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return bendObject;
    }

    @NonNull
    public static BendObject bendObjectFromJson(@Nullable String value) {
        return new BendObject(mapFromJson(value));
    }

    @NonNull
    public static BendUser bendUserFromJson(@Nullable String value) {
        return new BendUser(mapFromJson(value));
    }

    @NonNull
    public static BendFile bendBlobFromJson(@Nullable String value) {
        return new BendFile(mapFromJson(value));
    }

    @NonNull
    public static ArrayList<BendObject> bendObjectsFromJson(@Nullable String value) {
        ArrayList<HashMap<String, Object>> maps = mapsFromJson(value);
        ArrayList<BendObject> result = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            result.add(new BendObject(m));
        }
        return result;
    }

    @NonNull
    public static ArrayList<BendObject> customBendObjectsFromJson(@Nullable String value,
                                                                  @NonNull Class benObjectSubclass) {
        ArrayList<HashMap<String, Object>> maps = mapsFromJson(value);
        ArrayList<BendObject> result = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            // A null returned by customBendObjectFromMap is added as it is, so the list keeps one
            // entry per JSON element but may hold nulls.
            BendObject bendObject = customBendObjectFromMap(m, benObjectSubclass);
            result.add(bendObject);
        }
        return result;
    }

    @NonNull
    public static ArrayList<BendUser> bendUsersFromJson(@Nullable String value) {
        ArrayList<HashMap<String, Object>> maps = mapsFromJson(value);
        ArrayList<BendUser> result = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            result.add(new BendUser(m));
        }
        return result;
    }

    @NonNull
    public static ArrayList<BendFile> bendBlobsFromJson(@Nullable String value) {
        ArrayList<HashMap<String, Object>> maps = mapsFromJson(value);
        ArrayList<BendFile> result = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            result.add(new BendFile(m));
        }
        return result;
    }

    @NonNull
    public static String mapToJson(@NonNull Map source) {
        Gson gson = new Gson();
        return gson.toJson(source, Map.class);
    }

    @NonNull
    public static Map<String, Object> mapFromJson(@Nullable String jsonSource) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type at runtime so that Gson builds a
        // HashMap. Gson reads JSON numbers inside Object values as Double, so 5 comes back as 5.0.
        Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
        Map<String, Object> result = gson.fromJson(jsonSource, type);
        // Gson yields null for null or empty input, and that null is replaced with a new empty
        // map.
        return result == null ? new HashMap<String, Object>() : result;
    }

    @NonNull
    public static ArrayList<HashMap<String, Object>> mapsFromJson(@Nullable String jsonSource) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {}.getType();
        // Expects a top-level JSON array of objects; null or empty input gives an empty list.
        ArrayList<HashMap<String, Object>> result = gson.fromJson(jsonSource, type);
        return result == null ? new ArrayList<HashMap<String, Object>>() : result;
    }

}
