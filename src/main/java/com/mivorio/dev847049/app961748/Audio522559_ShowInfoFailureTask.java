/*
 * Ends an Audio522559 track-info lookup that produced nothing with a long unable_to_get_track_info
 * toast. pendingTask and pendingItem are not cleared here.
 */
package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio522559_ShowInfoFailureTask implements Runnable {
    final Audio522559 owner;

    Audio522559_ShowInfoFailureTask(Audio522559 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a toast. The track fields and showingTrackInfo are left as
        // they were.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
