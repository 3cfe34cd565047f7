/*
 * Connects one ItemInfoTask lookup to an Audio523541 screen and the item it was made for, passing
 * results to showTrackInfo.
 */
package com.mivorio.dev847049.app961748;

final class Audio523541_ItemInfoListener
	implements ItemInfoTask.ResultListener
{

	Audio523541_ItemInfoListener(Audio523541 audio, AudioItem audioitem)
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
		// Only a parse or I/O error records the error text; all other failures are ignored.
		if (errorType != ItemInfoTask.ERROR_PARSE && errorType != ItemInfoTask.ERROR_IO)
			return;
		outer.lastBadHtml = error;
	}

	/**
	 * These are set once in the constructor. They are declared at the end of the class but used by
	 * both methods above.
	 */
	final Audio523541 outer;
	final AudioItem item;
}
