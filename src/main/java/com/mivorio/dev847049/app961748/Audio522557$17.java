package com.mivorio.dev847049.app961748;

final class Audio522557$17 implements InfoCallback {
    final Audio522557 this$0;
    final AudioItem val$item;
    
    Audio522557$17(final Audio522557 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfo(final TrackDetails trackInfo) {
        // Closes dialog 3 and fills the track-info fields before dialog 2 is shown, so it displays
        // this item.
        this.this$0.removeDialog(3);
        this.this$0.fetchTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so values from a previous track never carry
        // over.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.fetchingItem = null;
        this.this$0.showDialog(2);
    }
}
