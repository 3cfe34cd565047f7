package com.mivorio.dev847049.app961748;

// Referenced classes of package com.mivorio.dev847049.app961748:
// 			Audio523541, AudioItem, TrackInfo, ItemInfoTask

final class Audio523541$16
	implements ItemInfoTask.ResultListener
{

	Audio523541$16(Audio523541 audio, AudioItem audioitem)
	{
		outer = audio;
		item = audioitem;
	}

	@Override
	final public void onResult(TrackInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	final public void onError(String error, int errorType)
	{
		// Only error types -3 and -1 record the error text; all other failures are ignored.
		if (errorType != -3 && errorType != -1)
			return;
		outer.lastBadHtml = error;
	}

	final Audio523541 outer;
	final AudioItem item;
}
