/*
 * Fills an Audio522576 screen's track-info fields from the tags read for one item, then shows
 * dialog 2. The item is fixed at construction, and the TrackDetails argument may be null.
 */
package com.mivorio.dev847049.app961748;

final class Audio522576_TrackInfoCallback implements InfoCallback {
    final Audio522576 outer;
    final AudioItem item;

    Audio522576_TrackInfoCallback(Audio522576 audio522576, AudioItem audioItem) {
        this.outer = audio522576;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown. The finished task is dropped first, and the
        // pending item once the fields are filled.
        this.outer.removeDialog(3);
        this.outer.fetchTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is never taken from TrackDetails and is always emptied on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position resets to the top so the new track is not shown at an older offset.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.fetchingItem = null;
        this.outer.showDialog(2);
    }
}
