/*
 * Keeps url-to-body strings in an access-ordered LinkedHashMap capped at 100 entries, mirrored as
 * one file per entry in a folder named after the version. initialize must run first: it picks the
 * folder, deletes sibling folders and reloads the files oldest-modified first, so map order
 * matches last use. Reads refresh both the entry and its file's timestamp, and writes replace
 * both. Evicting the eldest map entry deletes its file too. The single instance is created lazily
 * through Holder, and the public methods synchronize on it.
 */
package com.melronex.bend;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used cache of response bodies keyed by request url. Entries are kept in memory
 * and in a folder of the app's cache dir named after the app version, so a new version starts
 * with an empty cache and the folders of other versions are removed.
 */
public class BendLruCache {
    public enum CachePolicy {
        CacheOnly,
        CacheThenNetwork,
        NetworkOnly
    }

    private static final int MAX_ENTRIES = 100;
    private File mDir;
    /**
     * The true flag selects access order: get and put move a key to the end, so the eldest entry
     * is the least recently used.
     */
    private final LinkedHashMap<String, String> mEntries = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // Runs after each put. The 101st key evicts the eldest entry along with its file, so
            // the map and the folder stay at 100 entries or fewer.
            if (size() <= MAX_ENTRIES) {
                return false;
            }
            fileFor(eldest.getKey()).delete();
            return true;
        }
    };

    @NonNull
    public static BendLruCache getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void initialize(@NonNull Context context, @NonNull String version) {
        File root = new File(context.getCacheDir(), "bend_lru_cache");
        // Any character other than a letter, digit, dot, underscore or dash becomes an underscore,
        // so "2.1 beta" names the folder "2.1_beta".
        String dirName = version.replaceAll("[^A-Za-z0-9._-]", "_");
        File[] versions = root.listFiles();
        if (versions != null) {
            for (File dir : versions) {
                if (!dir.getName().equals(dirName)) {
                    deleteDir(dir);
                }
            }
        }
        mDir = new File(root, dirName);
        mDir.mkdirs();
        // Drops entries from any earlier initialize before reloading from this folder.
        mEntries.clear();
        // Entries come back in the order they were last used; each file holds the url line, then the body.
        File[] files = mDir.listFiles();
        if (files != null) {
            // Oldest first, so each put adds a more recent entry and the newest ends last in
            // access order. Reloading more than 100 files evicts the oldest through
            // removeEldestEntry.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                try {
                    String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    int newline = content.indexOf('\n');
                    // A file with no newline, or with an empty url line, is skipped but kept on
                    // disk.
                    if (newline > 0) {
                        mEntries.put(content.substring(0, newline), content.substring(newline + 1));
                    }
                } catch (IOException e) {
                    // An unreadable file is deleted, so it is not read again on the next
                    // initialize.
                    file.delete();
                }
            }
        }
    }

    public synchronized boolean isInitialized() {
        return mDir != null;
    }

    public synchronized boolean contains(@NonNull String key) {
        return mEntries.containsKey(key);
    }

    @Nullable
    public synchronized String getStringOrNull(@NonNull String key) {
        String value = mEntries.get(key);
        if (value != null) {
            // Touching the file preserves recency for the order that initialize rebuilds later.
            // contains changes neither the map order nor the file.
            fileFor(key).setLastModified(System.currentTimeMillis());
        }
        return value;
    }

    public synchronized void put(@NonNull String key, @NonNull String value) {
        mEntries.put(key, value);
        try {
            // The file name comes from the key, so a second put of the same url overwrites the
            // file. If the write fails, the exception is only printed and the entry lives in
            // memory alone.
            Files.write(fileFor(key).toPath(), (key + "\n" + value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is the 40 lowercase hex digits of the SHA-1 of the UTF-8 key, placed inside mDir,
     * which initialize sets.
     */
    private File fileFor(String key) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(mDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first, because File.delete removes a folder only once it is empty.
     */
    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    private static class Holder {
        static final BendLruCache INSTANCE = new BendLruCache();
    }
}
