/*
 * Ends an Audio523541 lookup that produced no info with a long toast. trackInfoTask and
 * pendingItem are left unchanged.
 */
package com.mivorio.dev847049.app961748;

import android.widget.Toast;

final class Audio523541_ShowInfoFailureTask
	implements Runnable
{

	Audio523541_ShowInfoFailureTask(Audio523541 audio)
	{
		outer = audio;
	}

	@Override
	final public void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio523541 outer;
}
