/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, after closing dialog 3 and dropping the metadata task, then shows dialog 2 from
 * the top.
 */
package com.mivorio.dev847049.app961748;

final class ShowEmptyInfoTask implements Runnable {
    final Audio523537 owner;
    final AudioItem item;

    ShowEmptyInfoTask(Audio523537 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        // Unlike TrackInfoCallback, the pending item is cleared here before the fields are set.
        this.owner.pendingItem = null;
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // Reset so dialog 2 opens at the top rather than at the previous track's scroll position.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
