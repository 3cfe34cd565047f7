/*
 * Reads one cache file on the IntentService worker thread, registers the parsed map with
 * AudioCacheService.putMap, and reports the outcome as a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The static load is shared with the updater, which falls back to
 * it when no map is registered for a file.
 */
package com.mivorio.dev847049.app961748;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files and registers the map with AudioCacheService.putMap
 * before broadcasting LOADED. Every broadcast carries the request's extras, so FILENAME and
 * MERGE_AND_DELETE come back to the service.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Opens the file from the app's private files and parses it with AudioCacheMap.read. The
     * stream closes even when parsing throws, and a FileNotFoundException reaches the caller
     * unchanged, so callers can tell a missing file from a broken one.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
        String result = "ERROR";
        try {
            // The map is registered before result changes, so a LOADED broadcast always follows
            // registration; any other IOException leaves ERROR.
            AudioCacheService.putMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
