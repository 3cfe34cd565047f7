package com.mivorio.dev847049.app961748;

/**
 * Shows track info with only the item's title and description.
 */
final class Audio522557$18 implements Runnable {
    final Audio522557 this$0;
    final AudioItem val$item;
    
    Audio522557$18(final Audio522557 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {

            this.this$0.removeDialog(3);
            this.this$0.fetchTask = null;
            this.this$0.fetchingItem = null;
            // The fetched fields are cleared so no earlier track's values remain.
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);

    }
}
