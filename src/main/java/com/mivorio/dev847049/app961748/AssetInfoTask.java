/*
 * Extracts tag details for one asset. doInBackground points a MediaMetadataRetriever at the
 * descriptor and builds TrackDetails from it, and onPostExecute passes the result to the callback
 * given at construction, null if reading failed.
 */
package com.mivorio.dev847049.app961748;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
final class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackDetails> {
    private final InfoCallback callback;

    AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's bytes within the shared file
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here on every path, so the caller must not use it after
                // passing it in.
                file.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfo(details);
    }
}
