/*
 * Fills an Audio523546 screen's track-info fields from one item and the tags read for it, which
 * may be null, and then shows dialog 2.
 */
package com.mivorio.dev847049.app961748;

final class Audio523546_TrackInfoCallback implements InfoCallback {
	final Audio523546 owner;
	final AudioItem item;

	Audio523546_TrackInfoCallback(Audio523546 audio523546, AudioItem audioitem)
    {
        owner = audio523546;
        item = audioitem;
    }

	@Override
	public final void onInfo(TrackDetails trackdetails)
    {
        // Dialog 3 is closed before dialog 2 opens with the new fields.
        owner.removeDialog(3);
        // The finished task is dropped at once. pendingItem stays set until the fields are filled
        // and is cleared just before showDialog(2).
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // Null details blank artist, album and year, so values from an earlier track do not stay
        // in the dialog.
        if (trackdetails != null)
        {
            owner.trackInfoArtist = trackdetails.artist;
            owner.trackInfoAlbum = trackdetails.album;
            owner.trackInfoYear = trackdetails.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is never taken from TrackDetails and is always emptied on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
