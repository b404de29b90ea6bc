/*
 * A plain record that AudioCacheMap fills and changes directly through its package-private fields.
 * The public getters are the read-only view for other callers.
 */
package com.elrizo.dhvanivaste;

/**
 * One audio file of the cache: the name it is stored under in the cache directory, its size, its
 * status and whether the file is in the cache. AudioCacheMap changes it.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // Answers for keys that are not in a map
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * These defaults match what CacheItem.empty() answers for unknown keys: no file name, size 0,
     * READY and not cached.
     */
    String fileName = "";
    int size;
    CacheStatus status = CacheStatus.READY;
    boolean cached;

    public static CacheItem empty() {
        return EMPTY;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSize() {
        return size;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public boolean isCached() {
        return cached;
    }
}
