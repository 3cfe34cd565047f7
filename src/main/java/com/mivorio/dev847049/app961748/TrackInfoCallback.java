package com.mivorio.dev847049.app961748;

final class TrackInfoCallback implements InfoCallback {

    final Audio523537 owner;
    final AudioItem item;

    TrackInfoCallback(Audio523537 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. The pending item is cleared once the fields are
     * set, so onSaveInstanceState stops saving the lookup.
     */
    @Override
    public final void onInfo(final TrackDetails info) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.infoTitle = this.item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
