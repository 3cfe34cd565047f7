/*
 * Connects one ItemInfoTask lookup to an Audio523533 screen: results go to showTrackInfo with the
 * captured item, and failures may store text in lastBadHtml.
 */
package com.mivorio.dev847049.app961748;

/**
 * Result listener bound to one item; a result opens that item's track info.
 */
final class Audio523533_ItemInfoListener implements ItemInfoTask.ResultListener {
	final Audio523533 audio;
	final AudioItem item;

	Audio523533_ItemInfoListener(Audio523533 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
        // Keep the HTML that caused the error only for these error codes:
        switch (code) {
            // Both codes store the same HTML; any other code is ignored and no toast is shown
            // here.
            case ItemInfoTask.ERROR_PARSE:
            case ItemInfoTask.ERROR_IO:
            	// No break follows ERROR_PARSE, so it falls through to this assignment just as
            	// ERROR_IO does.
            	this.audio.lastBadHtml = html;
        }
	}
}
