/*
 * Wraps a map-backed BendObject that describes a stored file: its name, upload and download URLs,
 * workflow, resized versions and image metadata. The getters read fixed keys, and several descend
 * into the nested "_versions" and "_env" maps. When a level is missing they return null or a
 * default value.
 */
package com.melronex.bend;

import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.Nullable;

import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BendFile extends BendObject {
    // Marks the object's type; the other constructors that take no map chain here, so they carry
    // the type too.
    public BendFile() {
        put("_type", "BendFile");
    }
    public BendFile(String id) {
        this();
        put("_id", id);
    }
    public BendFile(boolean isPublic) {
        this();
        put("_public", isPublic);
    }
    // Accepts either a wrapper whose "_file" entry holds the file's fields, or the fields
    // themselves. It doesn't call this(), so "_type" is present only if the map supplies it.
    public BendFile(Map map) {
        if (map.containsKey("_file")) {
            putAll((Map) map.get("_file"));
        } else {
            putAll(map);
        }
    }
    @SuppressWarnings("unused")
    @Nullable
    public String getFileName() {
        return (String) get("_filename");
    }
    @SuppressWarnings("unused")
    public void setFileName(@Nullable String fileName) {
        setNullOrValue("_filename", fileName);
    }
    @Nullable
    public String getDownloadUrl() {
        // A top-level key; the per-size URLs below are read from "_downloadURL" inside each
        // version map instead.
        return (String) get("_downloadUrl");
    }
    @Nullable
    public String getUploadUrl() {
        return (String) get("_uploadUrl");
    }
    @Nullable
    public String getWorkflow() {
        return (String) get("_workflow");
    }
    @SuppressWarnings("unused")
    public void setWorkflow(@Nullable String workflow) {
        setNullOrValue("_workflow", workflow);
    }
    @SuppressWarnings("unused")
    @Nullable
    public String getFilename() {
        // Reads the same "_filename" key as getFileName.
        return (String) get("_filename");
    }
    @SuppressWarnings("unused")
    @Nullable
    public Map getVersions() {
        return (Map) get("_versions");
    }
    @SuppressWarnings("unused")
    @Nullable
    public Map getEnv() {
        return (Map) get("_env");
    }
    @SuppressWarnings("unused")
    public int getAverageColor() {
        // Transparent black is returned when "_env" or its "input-average" entry is missing. A
        // color that is found comes back opaque, because Color.rgb sets alpha to 255.
        int averageColor = Color.argb(0, 0, 0, 0);
        Map env = getEnv();
        if (env != null) {
            Map averageMap = (Map) env.get("input-average");
            if (averageMap != null) {
                // Components are stored as Double and truncated by intValue, so an r of 127.9
                // gives 127.
                Double r = (Double) averageMap.get("r");
                Double g = (Double) averageMap.get("g");
                Double b = (Double) averageMap.get("b");
                averageColor = Color.rgb(r.intValue(), g.intValue(), b.intValue());
            }
        }
        return averageColor;
    }
    @Nullable
    public String getExtraSmallDownloadUrl() {
        // Reads versions["xs"]["_downloadURL"] and returns null if either level is absent; the
        // three methods below do the same for "sm", "lg" and "md".
        String downloadURL = null;
        Map versions = getVersions();
        if (versions != null) {
            Map versionsXs = (Map) versions.get("xs");
            if (versionsXs != null) {
                downloadURL = (String) versionsXs.get("_downloadURL");
            }
        }
        return downloadURL;
    }
    @Nullable
    public String getSmallDownloadUrl() {
        String downloadURL = null;
        Map versions = getVersions();
        if (versions != null) {
            Map versionsSm = (Map) versions.get("sm");
            if (versionsSm != null) {
                downloadURL = (String) versionsSm.get("_downloadURL");
            }
        }
        return downloadURL;
    }
    @Nullable
    public String getLargeDownloadUrl() {
        String downloadURL = null;
        Map versions = getVersions();
        if (versions != null) {
            Map versionsLg = (Map) versions.get("lg");
            if (versionsLg != null) {
                downloadURL = (String) versionsLg.get("_downloadURL");
            }
        }
        return downloadURL;
    }
    @Nullable
    public String getMediumlDownloadUrl() {
        String downloadURL = null;
        Map versions = getVersions();
        if (versions != null) {
            Map versionsMd = (Map) versions.get("md");
            if (versionsMd != null) {
                downloadURL = (String) versionsMd.get("_downloadURL");
            }
        }
        return downloadURL;
    }
    @SuppressWarnings("unused")
    @Nullable
    public Point getSmallSize() {
        // Reads env["input-sm-size"] with width "w" and height "h" as Doubles truncated to ints,
        // so w 640.0 and h 480.0 give Point(640, 480). Returns null when either map level is
        // missing.
        Point size = null;
        Map env = getEnv();
        if (env != null) {
            Map smSizeMap = (Map) env.get("input-sm-size");
            if (smSizeMap != null) {
                Double w = (Double) smSizeMap.get("w");
                Double h = (Double) smSizeMap.get("h");
                size = new Point(w.intValue(), h.intValue());
            }
        }
        return size;
    }
    @SuppressWarnings("unused")
    @Nullable
    public Point getMediumSize() {
        // Same lookup as getSmallSize, using the "input-md-size" entry.
        Point size = null;
        Map env = getEnv();
        if (env != null) {
            Map mdSizeMap = (Map) env.get("input-md-size");
            if (mdSizeMap != null) {
                Double w = (Double) mdSizeMap.get("w");
                Double h = (Double) mdSizeMap.get("h");
                size = new Point(w.intValue(), h.intValue());
            }
        }
        return size;
    }
    @SuppressWarnings("unused")
    @Nullable
    public Point getLargeSize() {
        // Same lookup as getSmallSize, using the "input-lg-size" entry.
        Point size = null;
        Map env = getEnv();
        if (env != null) {
            Map lgSizeMap = (Map) env.get("input-lg-size");
            if (lgSizeMap != null) {
                Double w = (Double) lgSizeMap.get("w");
                Double h = (Double) lgSizeMap.get("h");
                size = new Point(w.intValue(), h.intValue());
            }
        }
        return size;
    }
}
