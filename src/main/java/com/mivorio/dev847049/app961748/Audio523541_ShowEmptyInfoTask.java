/*
 * Opens the Audio523541 track-info dialog for one item when no tags are available, showing only
 * its title and description.
 */
package com.mivorio.dev847049.app961748;

final class Audio523541_ShowEmptyInfoTask
	implements Runnable
{

	Audio523541_ShowEmptyInfoTask(Audio523541 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	final public void run()
	{
		// Same display as with missing details: only title and description are kept, and every
		// other field is cleared before the dialog is shown.
		outer.removeDialog(3);
		// trackInfoTask and pendingItem are cleared first, so neither refers to this lookup when
		// dialog 2 appears.
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio523541 outer;
	final AudioItem item;
}
