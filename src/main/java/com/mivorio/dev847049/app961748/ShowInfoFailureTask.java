/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class ShowInfoFailureTask implements Runnable {
    final Audio523537 owner;

    ShowInfoFailureTask(Audio523537 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
