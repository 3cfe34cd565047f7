/*
 * Opens the Audio523533 track-info dialog for one item with no tags, ending the pending lookup and
 * showing only the item's own text.
 */
package com.mivorio.dev847049.app961748;

final class Audio523533_ShowEmptyInfoTask implements Runnable {
	final Audio523533 audio;
	final AudioItem item;

	Audio523533_ShowEmptyInfoTask(Audio523533 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3); // Get Track Info progress dialog
		// The task and the item are cleared before the fields are set, so neither still points at
		// this lookup when the dialog opens.
		this.audio.pendingTask = null;
		this.audio.pendingItem = null;
		// Shows track info with only the item's own title and description; the other fields are
		// set to empty strings before the dialog is shown.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2); // Track Info dialog
	}
}
