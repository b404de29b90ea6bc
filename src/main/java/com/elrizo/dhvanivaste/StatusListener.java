/*
 * AudioCacheMap calls it from setStatus and setSizeAndStatus while holding the map's lock.
 */
package com.elrizo.dhvanivaste;

/**
 * Told of every status that an AudioCacheMap sets on an item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
