package com.mivorio.dev847049.app961748;

// Referenced classes of package com.mivorio.dev847049.app961748:
// 			Audio523541, AudioItem, TrackDetails

final class Audio523541$17
	implements InfoCallback
{

	Audio523541$17(Audio523541 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	final public void onTrackDetails(TrackDetails details)
	{
		// Fields are set before updateTrackInfoViews so the views show them. Null details leave
		// artist, album and year blank instead of keeping earlier values.
		outer.removeDialog(3);
		outer.resetBlink();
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
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.dismissRefreshAnimation();
		outer.showDialog(2);
	}

	final Audio523541 outer;
	final AudioItem item;
}
