package com.mivorio.dev847049.app961748;

final class Audio523546$18 implements Runnable {
	final Audio523546 this$0;
	final AudioItem item;

	Audio523546$18(Audio523546 audio523546, AudioItem audioitem)
    {
        this$0 = audio523546;
        item = audioitem;
    }

	@Override
	public final void run()
    {
        // Shows the info dialog with only the item's title and description. All other fields are
        // blanked so no earlier values remain.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
