package com.mivorio.dev847049.app961748;

/**
 * Receives the track info lookup for the item captured when the request was made, not for whatever
 * item is current when the reply arrives.
 */
final class Audio522559$16 implements ItemInfoTask.ResultListener {
    final Audio522559 this$0;
    final AudioItem val$item;

    Audio522559$16(Audio522559 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String requestUri, int responseCode) {
        // Only codes -3 and -1 record the request URI in lastBadHtml; every other error code is
        // ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.this$0.lastBadHtml = requestUri;
        }
    }
}
