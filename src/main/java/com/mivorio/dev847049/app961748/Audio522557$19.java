package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio522557$19 implements
	Runnable {
    final Audio522557 this$0;

    Audio522557$19(final Audio522557 this$0) {
	this.this$0 = this$0;
    }

    @Override
    public final void run() {
	{
	    // Toast duration 1 is Toast.LENGTH_LONG.
	    this.this$0.removeDialog(3);
	    Toast.makeText(this.this$0,
		    R.string.unable_to_get_track_info, 1).show();
	}
    }
}
