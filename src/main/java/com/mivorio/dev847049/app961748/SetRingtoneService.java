/*
 * Handles one intent at a time: reads the track, folder and sound-type extras, copies the track
 * into the public ringtones, notifications or alarms folder, registers it in the media store and
 * makes that row the default sound of the type. The track is opened from the app's assets or first
 * downloaded into the cache directory. Any IOException or RuntimeException ends as an ERROR local
 * broadcast carrying its message; success sends RINGTONE_SET. From API 29 the file is written
 * through a new media store row; before that it is written as a file, and its row is inserted or
 * updated.
 */
package com.mivorio.dev847049.app961748;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification or alarm
 * sound; reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev847049.app961748.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * Not built from PREFIX, so a receiver reading the message must use this exact key.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted; there is nothing
        // to do then.
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which matches none of the RingtoneManager types in setSound
        // and so ends as an ERROR broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        try {
            setSound(item, folder, type);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            // getMessage may be null for an exception built without a message, so receivers must
            // allow a null extra.
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type chooses the public folder here; the same value later sets the IS_* flags and
        // picks which default sound is replaced.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid sound type: " + type);
        }
        // Live sources and items lacking a uri or source are refused before any file is touched,
        // which ends as an ERROR broadcast.
        if (item == null || item.uri == null || item.source == null || item.source.isLive())
            throw new IllegalArgumentException("Not a track that can be a sound");

        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            // The download completes into the cache before the copy is read; a download failure
            // propagates and ends as an ERROR broadcast.
            File download = new File(getCacheDir(), name);
            DownloadEngine.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
            in = new FileInputStream(download);
        }
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag matching the type is true, so the row is listed for that kind of sound
        // alone and never as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri sound;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store from API 29 on.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(table, values);
                if (sound == null)
                    throw new IOException("Unable to add " + name + " to the media store");
                // The row exists before any bytes are written; its content URI is opened and
                // filled, and copy closes that stream.
                copy(in, resolver.openOutputStream(sound));
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder when it is absent; if it can't be created, opening the
                // FileOutputStream throws and the error is reported.
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                // The absolute path is stored in DATA and is also the key used below to find a row
                // from an earlier copy.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // A copy made earlier keeps its media store row, which is updated.
                sound = null;
                // Finds any row whose DATA equals this path; only the first match's _ID is used to
                // build the row URI.
                Cursor existing = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[] {target.getAbsolutePath()}, null);
                if (existing != null) {
                    try {
                        if (existing.moveToFirst())
                            sound = ContentUris.withAppendedId(table, existing.getLong(0));
                    } finally {
                        // The cursor is closed whether or not a row matched.
                        existing.close();
                    }
                }
                if (sound != null)
                    resolver.update(sound, values, null, null);
                else
                    sound = resolver.insert(table, values);
                // insert returns null when the provider refuses the row; that turns into an
                // IOException and an ERROR broadcast.
                if (sound == null)
                    throw new IOException("Unable to add " + target + " to the media store");
            }
        } finally {
            // The input is closed on every path once the copy has been tried, including when the
            // row could not be added.
            in.close();
        }
        // Reached only when sound is non-null, since both branches throw otherwise, so the default
        // is always set to a registered row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and closes the output even if a read or write
     * fails; the caller closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager matches categories as intent filters do, so a receiver's filter
        // must list CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
