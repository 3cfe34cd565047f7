/*
 * Ends an Audio523533 lookup that produced no info by closing the progress dialog and showing a
 * long toast. pendingTask, pendingItem and the track fields keep their values.
 */
package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio523533_ShowInfoFailureTask implements Runnable {
	final Audio523533 audio;

	Audio523533_ShowInfoFailureTask(Audio523533 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Failure path: closes the progress dialog, then reports the failure with a long toast.
		this.audio.removeDialog(3); // Get Track Info progress dialog
		Toast.makeText(this.audio, 
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
