/*
 * Opens the Audio523546 track-info dialog for one item when no tags are available, ending the
 * pending lookup first.
 */
package com.mivorio.dev847049.app961748;

final class Audio523546_ShowEmptyInfoTask implements Runnable {
	final Audio523546 owner;
	final AudioItem item;

	Audio523546_ShowEmptyInfoTask(Audio523546 audio523546, AudioItem audioitem)
    {
        owner = audio523546;
        item = audioitem;
    }

	@Override
	public final void run()
    {
        // Shows the info dialog with only the item's title and description. All other fields are
        // blanked so no earlier values remain.
        owner.removeDialog(3);
        // metadataTask and pendingItem are cleared before the fields are filled, so neither still
        // refers to this lookup once dialog 2 opens.
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
