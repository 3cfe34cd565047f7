package com.mivorio.dev847049.app961748;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev847049.app961748:
// 			Audio523541

final class Audio523541$19
	implements Runnable
{

	Audio523541$19(Audio523541 audio)
	{
		outer = audio;
	}

	@Override
	final public void run()
	{
		outer.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG, so this message stays up longer.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio523541 outer;
}
