package com.mivorio.dev847049.app961748;

final class TrackInfoCallback implements InfoCallback {

    final Audio523537 owner;
    final AudioItem item;

    TrackInfoCallback(Audio523537 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before updateControls,
     * so the controls see the info state.
     */
    @Override
    public final void onTrackDetails(final TrackDetails info) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoDialog();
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
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.updateControls();
        this.owner.showDialog(2);
    }
}
