/*
 * Delivers the tags read for one Audio522574 item into the trackInfo fields. The item is fixed at
 * construction, and the TrackDetails argument may be null.
 */
package com.mivorio.dev847049.app961748;

/**
 * Fills the track info fields for one item and replaces dialog 3 with dialog 2.
 */
final class Audio522574_TrackInfoCallback implements InfoCallback {
    final Audio522574 owner;
    final AudioItem item;

    Audio522574_TrackInfoCallback(Audio522574 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        this.owner.removeDialog(3);
        // The finished task is dropped right away, while pendingItem stays set until all fields
        // are filled and is cleared just before showDialog(2).
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // With null details the fields are blanked, so values from an earlier track are never
        // shown.
        if (details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position resets to the top so the new track does not open at an earlier
        // offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
