/*
 * Declares the cache operations screens call on per-item records keyed by URI, plus file
 * switching, merging and download control.
 */
package com.mivorio.dev847049.app961748;

/**
 * The audio cache as the screens use it. Keys are the items' URIs. AudioCacheService implements
 * it.
 */
public interface AudioCacheManager {

    interface StatusListener {
        /**
         * AudioCacheMap calls this after every setter, so flag and value changes arrive here with
         * the unchanged state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setItemValue(String key, int value);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean cached);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    String getCachePath(String keyOrFileName);

    CacheItem getItem(String key);

    boolean deleteFile(String key);

    void switchFile(String cacheFileName);

    void mergeAndDelete(String cacheFileName);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);
}
