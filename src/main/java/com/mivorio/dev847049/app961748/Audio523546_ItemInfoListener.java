/*
 * Connects one ItemInfoTask lookup to an Audio523546 screen: results go to showTrackInfo with the
 * captured item, and failures may keep text in lastBadHtml.
 */
package com.mivorio.dev847049.app961748;

final class Audio523546_ItemInfoListener implements ItemInfoTask.ResultListener {
	/**
	 * Both fields are set once in the constructor, so a late reply still reaches this screen and
	 * this item.
	 */
	final Audio523546 owner;
	final AudioItem item;

	Audio523546_ItemInfoListener(Audio523546 audio523546, AudioItem audioitem)
    {
        owner = audio523546;
        item = audioitem;
    }

	@Override
	public final void onResult(TrackInfo trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }

	@Override
	public final void onError(String url, int code)
    {
        // Only a parse or I/O error keeps the returned text in lastBadHtml. Every other code is
        // ignored.
        if (code != ItemInfoTask.ERROR_PARSE && code != ItemInfoTask.ERROR_IO)
        {
            return;
        } else
        {
            owner.lastBadHtml = url;
            return;
        }
    }
}
