/*
 * Ends an Audio523546 lookup that produced no info with a long toast. metadataTask, pendingItem
 * and the track fields keep their values.
 */
package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio523546_ShowInfoFailureTask implements Runnable {
	final Audio523546 owner;

	Audio523546_ShowInfoFailureTask(Audio523546 audio523546)
    {
        owner = audio523546;
    }

	@Override
	public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows the failure message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
