/*
 * Holds one cache file's CacheItem records keyed by URI and turns them into and out of a fixed
 * binary layout. Every setter creates the record on first use and then notifies statusListener,
 * while readers hand out copies or defaults, so no caller ever holds a live record. merge pulls
 * another map's records in, and write and read are the pair the saver and loader use.
 */
package com.mivorio.dev847049.app961748;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of one cache file, keyed by item URI. The loader, saver and updater use a map from
 * their worker threads, so access is synchronized.
 */
final class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared instance with no delete callback and no listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written as the first int of every file; read skips it without checking.
     */
    private static final int VERSION = 1;

    private final Map<String, CacheItem> items = new HashMap<>();

    /** Told of every change to a record. */
    AudioCacheManager.StatusListener statusListener;
    DeleteCallback deleteCallback;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.path = item.path;
        copy.state = item.state;
        copy.value = item.value;
        return copy;
    }

    /** The record of key, created if absent, or null for an empty key. */
    private CacheItem edit(String key) {
        // A null or empty key makes every setter a no-op, so records are never stored under an
        // empty key.
        if (key == null || key.length() <= 0) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Runs while the setter still holds this map's lock, so the listener is called inside it.
        if (statusListener != null) statusListener.onStatusChanged(key, item.state);
    }

    synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = edit(key);
        if (item == null) return;
        item.state = state;
        changed(key, item);
    }

    synchronized void setFlag(String key, boolean cached) {
        CacheItem item = edit(key);
        if (item == null) return;
        item.cached = cached;
        changed(key, item);
    }

    synchronized void setValue(String key, int value) {
        CacheItem item = edit(key);
        if (item == null) return;
        item.value = value;
        changed(key, item);
    }

    synchronized void setFileName(String key, String fileName) {
        CacheItem item = edit(key);
        if (item == null) return;
        item.path = fileName;
        changed(key, item);
    }

    synchronized boolean hasItem(String key) {
        // True for any record a setter created, even one whose cached flag is false.
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** A copy, so a caller on another thread reads a stable record. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key gets CacheItem.empty().
        return item != null ? copy(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // An absent key reads as NONE, the same as a record never given a state.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The full path of a record's file when keyOrName is a key, else of the file named keyOrName
     * in the cache directory. Empty when there is no name.
     */
    synchronized String getPath(String keyOrName) {
        if (keyOrName == null || keyOrName.length() <= 0) return "";
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.path : keyOrName;
        // A key whose record has no path yet yields "" rather than a path built from the key.
        if (name == null || name.length() <= 0) return "";
        return new File(getDirectory(), name).getPath();
    }

    String getDirectory() {
        // Reads no map state, so it needs no lock; every map uses the same folder under external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev847049.app961748/files/audio_cache").getPath();
    }

    /** The hash keeps apart URIs that end in the same file name. */
    String createFileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /** Copies every record of other into this map, replacing records with the same key. */
    void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        // Records are copied under other's lock and stored under this lock in a second step, so
        // the two locks are never held together and two maps merging into each other cannot
        // deadlock. Records only this map has remain, and the listener is not told of merged
        // records.
        Map<String, CacheItem> newer = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) newer.put(e.getKey(), copy(e.getValue()));
        }
        synchronized (this) {
            items.putAll(newer);
        }
    }

    /**
     * The cache file: int version, int count, then per record UTF key, UTF path, UTF state name,
     * boolean cached and int value.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // writeUTF does not accept null, so every key, path and state must be set for the write to
        // succeed; each string is also limited to 65535 encoded bytes.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.value);
        }
        // Only flushes; the caller owns and closes the stream.
        out.flush();
    }

    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        in.readInt(); // the version
        // The new map has no delete callback and no listener until a caller sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            // A state name that CacheState does not define makes valueOf throw
            // IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.value = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
