/*
 * Opens the track-info dialog for one Audio522576 item when no tags are available, showing only
 * the item's title and description.
 */
package com.mivorio.dev847049.app961748;

final class Audio522576_ShowEmptyInfoTask implements Runnable {
    final Audio522576 outer;
    final AudioItem item;

    Audio522576_ShowEmptyInfoTask(Audio522576 audio522576, AudioItem audioItem) {
        this.outer = audio522576;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Like the details callback with no details, only the title and description come from the
        // item. Here the pending item is dropped before the fields are filled.
        this.outer.removeDialog(3);
        this.outer.fetchTask = null;
        this.outer.fetchingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll position is reset to 0 and showingTrackInfo is set before showDialog(2), so
        // the dialog opens at the top for this item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
