/*
 * Delivers the tags read for one Audio522559 item into the screen's track fields. The item is
 * fixed at construction, and the TrackDetails argument may be null.
 */
package com.mivorio.dev847049.app961748;

/**
 * Fills the track info fields for one item and replaces dialog 3 with dialog 2.
 */
final class Audio522559_TrackInfoCallback implements InfoCallback {
    final Audio522559 owner;
    final AudioItem item;

    Audio522559_TrackInfoCallback(Audio522559 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        this.owner.removeDialog(3);
        // The task is dropped as soon as its result arrives, while pendingItem stays set until the
        // fields are filled and is cleared just before showDialog(2).
        this.owner.pendingTask = null;
        this.owner.trackTitle = this.item.title;
        // With null details the fields are blanked, so values from an earlier track are never
        // shown.
        if (details != null) {
            this.owner.trackArtist = details.artist;
            this.owner.trackAlbum = details.album;
            this.owner.trackYear = details.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The scroll position returns to the top for the newly shown track.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
