/*
 * Ends an Audio522576 lookup that produced no info by closing dialog 3 and showing a long toast.
 * fetchTask, fetchingItem and the track fields are left unchanged.
 */
package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio522576_ShowInfoFailureTask implements Runnable {
    final Audio522576 outer;

    Audio522576_ShowInfoFailureTask(Audio522576 audio522576) {
        this.outer = audio522576;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
