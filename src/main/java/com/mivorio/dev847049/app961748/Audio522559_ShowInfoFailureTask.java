package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio522559$19 implements Runnable {
    final Audio522559 this$0;

    Audio522559$19(Audio522559 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a toast. The track fields and showingTrackInfo are left as
        // they were.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
