/*
 * Declares what AudioCacheService offers a bound client: item setters that mirror AudioCacheMap's,
 * lookups, deletion and downloads. The tests reach it by casting the onBind result to
 * ServiceBinder<AudioCacheControl> and calling getService. They expect unknown keys to give
 * CacheItem.empty() and empty strings, and download("") to give false.
 */
package com.elrizo.dhvanivaste;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through its ServiceBinder) can do with the cache in
 * use. Items are keyed by the url of their audio file.
 */
public interface AudioCacheControl {
    void setItemState(String key, CacheItem.CacheStatus status);

    void setItemSizeAndState(String key, int size, CacheItem.CacheStatus status);

    void setItemSize(String key, int size);

    void setItemFlag(String key, boolean cached);

    String getCacheDirectory();

    boolean deleteItem(String key);

    CacheItem getCacheItem(String key);

    boolean isItemAvailable(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    boolean downloadItem(String key);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void setStatusListener(StatusListener statusListener);
}
