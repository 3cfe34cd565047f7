/*
 * Holds one cached audio entry: whether it is cached, its file name, its CacheState and a saved
 * position. empty() returns a fresh record in state NONE with an empty path.
 */
package com.mivorio.dev847049.app961748;

/**
 * One record of the audio cache. AudioCacheMap keys it by the item's URI.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    /** File name inside the cache directory. getCachePath turns it into the full path. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** The saved playback position. */
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
