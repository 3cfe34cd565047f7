package com.mivorio.dev847049.app961748;

final class Audio523546$16 implements ItemInfoTask.ResultListener {
	final Audio523546 this$0;
	final AudioItem item;

	Audio523546$16(Audio523546 audio523546, AudioItem audioitem)
    {
        this$0 = audio523546;
        item = audioitem;
    }

	@Override
	public final void onResult(TrackInfo trackinfo)
    {
        this$0.showTrackInfo(item, trackinfo);
    }

	@Override
	public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. Every other code is
        // ignored.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            this$0.lastBadHtml = s;
            return;
        }
    }
}
