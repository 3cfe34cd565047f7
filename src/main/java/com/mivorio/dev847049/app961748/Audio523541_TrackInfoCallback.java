/*
 * Fills an Audio523541 screen's track-info fields from one item and the tags read for it, which
 * may be null, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev847049.app961748;

final class Audio523541_TrackInfoCallback
	implements InfoCallback
{

	Audio523541_TrackInfoCallback(Audio523541 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	final public void onInfo(TrackDetails details)
	{
		// Fields are set before the dialog is shown so it shows them. Null details leave
		// artist, album and year blank instead of keeping earlier values.
		outer.removeDialog(3);
		// The task is dropped as soon as its result arrives. pendingItem stays set until the
		// fields are filled and is cleared just before showDialog(2).
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (details != null)
		{
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	final Audio523541 outer;
	final AudioItem item;
}
