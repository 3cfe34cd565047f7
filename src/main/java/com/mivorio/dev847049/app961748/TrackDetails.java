/*
 * Holds the artist, album and year tags read from a MediaMetadataRetriever whose data source is
 * already set. extractMetadata returns null for a tag the file lacks, so any field may be null.
 */
package com.mivorio.dev847049.app961748;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; any of them may be null.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static TrackDetails from(MediaMetadataRetriever retriever) {
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
