/*
 * Shows the track-info dialog for one Audio522559 item when no tags are available. It fills only
 * the title and description and ends the pending lookup.
 */
package com.mivorio.dev847049.app961748;

final class Audio522559_ShowEmptyInfoTask implements Runnable {
    final Audio522559 owner;
    final AudioItem item;

    Audio522559_ShowEmptyInfoTask(Audio522559 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the TrackInfoCallback with no details: only title and description come
        // from the item, and every other field is blanked.
        this.owner.removeDialog(3);
        // The task and the item are both cleared before the fields are filled, so neither still
        // refers to this lookup once dialog 2 is shown.
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
