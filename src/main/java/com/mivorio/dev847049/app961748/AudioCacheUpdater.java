/*
 * Writes a finished download's record into a cache file other than the current one, so the record
 * survives even when that file's map is not in memory. Each start enters the foreground with
 * AudioCacheSaver's notification; then the worker thread takes the registered map, else loads the
 * file, else starts empty, sets the record's file name, flag and state, and saves with
 * AudioCacheSaver.save. The broadcast ends in SAVED or ERROR.
 */
package com.mivorio.dev847049.app961748;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (AUDIO_CACHE_FILENAME):
 * in its registered map if there is one, else in the map read from the file, and writes the file.
 * Every broadcast carries the request's extras, so KEY, PATH and the autoplay extras come back to
 * AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // A registered map is changed in place, so AudioCacheService sees the record without
            // reloading.
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first download recorded for a
                    // file creates it.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is stored; getPath joins it with the cache directory. Example: a
            // PATH ending in /audio_cache/1a2b_a.mp3 stores "1a2b_a.mp3".
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            // Each setter notifies the map's listener, if one is set, so a registered map reports
            // three changes.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev847049.app961748.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
