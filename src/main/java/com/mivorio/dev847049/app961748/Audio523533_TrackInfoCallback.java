/*
 * Fills an Audio523533 screen's track-info fields from one item and the tags read for it, which
 * may be null, and then shows dialog 2.
 */
package com.mivorio.dev847049.app961748;

final class Audio523533_TrackInfoCallback implements InfoCallback {
	final Audio523533 audio;
	final AudioItem item;

	Audio523533_TrackInfoCallback(Audio523533 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackDetails info) {
		// The progress dialog is removed first; fields are filled before the dialog is shown so
		// it shows this item.
		this.audio.removeDialog(3); // Get Track Info progress dialog
		// The task is dropped as soon as its result arrives. pendingItem is cleared only after the
		// fields are filled, just before the dialog.
		this.audio.pendingTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// Without details, artist, album and year are set to empty strings so the dialog shows
		// only this item's title and description.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is never filled from TrackDetails and is always emptied here.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingItem = null;
		this.audio.showDialog(2); // Track Info dialog
	}
}
