package com.mivorio.dev847049.app961748;

/**
 * Fills the track info fields for one item and replaces dialog 3 with dialog 2.
 */
final class Audio522559$17 implements InfoCallback {
    final Audio522559 this$0;
    final AudioItem val$item;

    Audio522559$17(Audio522559 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onInfo(TrackDetails details) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackTitle = this.val$item.title;
        // With null details the fields are blanked, so values from an earlier track are never
        // shown.
        if (details != null) {
            this.this$0.trackArtist = details.artist;
            this.this$0.trackAlbum = details.album;
            this.this$0.trackYear = details.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
