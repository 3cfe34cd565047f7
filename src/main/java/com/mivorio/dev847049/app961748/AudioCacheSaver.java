/*
 * Puts itself in the foreground on every start, then on the worker thread looks up the map
 * AudioCacheService registered under FILENAME, writes it with save, and broadcasts SAVED or ERROR
 * with the request's extras. enterForeground and save are static, so the updater reuses both the
 * notification and the temporary-file write.
 */
package com.mivorio.dev847049.app961748;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files.
 * AudioCacheService starts it as a foreground service, so each start enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioService's 1 and the updater's 3, so each foreground service owns its
     * notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Shows the notification of a cache file being written; the updater uses it too. */
    static void enterForeground(Service service, int id) {
        // Uses the same channel id as AudioService, which is where the channel is created on newer
        // platforms.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        service.startForeground(id, notification);
    }

    /**
     * Writes to a temporary file first and renames it over the cache file, so a failed write
     * leaves the old file whole. Synchronized because the saver and the updater share the
     * temporary name.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // Example: "audio_cache.dat" is written as "audio_cache.dat.tmp" and then renamed. The
        // class-level lock serializes every save, even of different files.
        String tmpName = filename + ".tmp";
        OutputStream out = new BufferedOutputStream(context.openFileOutput(tmpName, MODE_PRIVATE));
        try {
            map.write(out);
        } finally {
            out.close();
        }
        // A failed rename throws, leaving the temporary file behind and the old cache file as it
        // was.
        if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to write " + filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued, since a service
        // started for the foreground must call startForeground promptly.
        enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // No registered map means there is nothing to write: the file is left alone and ERROR is
        // broadcast.
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev847049.app961748.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
