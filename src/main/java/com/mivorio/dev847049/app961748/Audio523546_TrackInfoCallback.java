package com.mivorio.dev847049.app961748;

final class Audio523546$17 implements InfoCallback {
	final Audio523546 this$0;
	final AudioItem item;

	Audio523546$17(Audio523546 audio523546, AudioItem audioitem)
    {
        this$0 = audio523546;
        item = audioitem;
    }

	@Override
	public final void onInfo(TrackDetails trackdetails)
    {
        // Dialog 3 is closed before dialog 2 opens with the new fields.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = item.title;
        // Null details blank artist, album and year, so values from an earlier track do not stay
        // in the dialog.
        if (trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
