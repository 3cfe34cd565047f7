/*
 * Reads the artist, album and year of the track at the first URL in doInBackground, using
 * MediaMetadataRetriever, then onPostExecute passes the details to the callback, or null when the
 * source could not be read.
 */
package com.mivorio.dev847049.app961748;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
final class RemoteMetadataTask extends LoadTask<String, TrackDetails> {
    private final InfoCallback callback;

    RemoteMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is used for the network URL; when the source can't be opened a
            // RuntimeException is thrown, and it becomes a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is released after every
                // attempt.
                retriever.release();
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
