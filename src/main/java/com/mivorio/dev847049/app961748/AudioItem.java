/*
 * Describes one playable track: its identity (uri, title, description, source) is fixed, while
 * artist, album and year can be filled in later, and the whole item travels between components as
 * a Parcelable. TrackType decides how the player opens the track, as an asset, a URL or a stream,
 * and whether it can be cached. Sameness compares uri, title and source only.
 */
package com.mivorio.dev847049.app961748;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track: an asset file, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, STREAM;

        /**
         * Only STREAM counts as live; REMOTE is a finite file even though it also comes from a
         * URL.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * A type named in a track-types array ("asset", "remote", "stream"); without one, a URL
         * counts as a remote file and anything else as an asset.
         */
        static TrackType parse(String name, String file) {
            if (name != null && name.trim().length() > 0) {
                try {
                    // Names are trimmed and upper-cased, so " Remote " gives REMOTE; an unknown
                    // name such as "video" falls through to inference.
                    return valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // unknown name: inferred below
                }
            }
            return file != null && file.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * Every identity field is null, including source.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    /** Path under the playlist's asset folder, or a URL. */
    public final String uri;
    public final String title;
    public final String description;
    public final TrackType source;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** Stands in for the current item of another playlist; no real item is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null item never do.
        return a == null || b == null ? a == b : a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        // Description and the tag fields are ignored, so re-tagging a track keeps it the same
        // item.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && source == other.source;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** The uri is a URL, which sharing shows. */
    public boolean isRemote() {
        // True for REMOTE and STREAM; a null source counts as neither asset nor remote.
        return source != null && source != TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        // Streams are excluded, so only finite remote files reach the download queue.
        return source == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is sent by name, with null kept as null; the field order here must match
        // createFromParcel.
        out.writeString(source != null ? source.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String source = in.readString();
            // A null name restores a null source; a name the enum lacks makes valueOf throw.
            AudioItem item = new AudioItem(uri, title, description, source != null ? TrackType.valueOf(source) : null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
