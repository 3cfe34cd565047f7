/*
 * Opens the track-info dialog for one Audio522574 item without any tags. Only the item's title and
 * description are shown, and the pending lookup is ended.
 */
package com.mivorio.dev847049.app961748;

final class Audio522574_ShowEmptyInfoTask implements Runnable {
    final Audio522574 owner;
    final AudioItem item;

    Audio522574_ShowEmptyInfoTask(Audio522574 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the TrackInfoCallback with no details: only title and description come
        // from the item, and every other field is blanked.
        this.owner.removeDialog(3);
        // trackInfoTask and pendingItem are both cleared first, so neither refers to this lookup
        // once dialog 2 appears.
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
