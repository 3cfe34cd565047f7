package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio523546$19 implements Runnable {
	final Audio523546 this$0;

	Audio523546$19(Audio523546 audio523546)
    {
        this$0 = audio523546;
    }

	@Override
	public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows the failure message. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
