/*
 * Connects an ItemInfoTask lookup to an Audio522574 screen: onResult forwards the TrackInfo to
 * showTrackInfo together with the captured item, and onError may keep the request URI in lastHtml.
 */
package com.mivorio.dev847049.app961748;

/**
 * Receives the track info lookup for the item captured when the request was made, not for whatever
 * item is current when the reply arrives.
 */
final class Audio522574_ItemInfoListener implements ItemInfoTask.ResultListener {
    final Audio522574 owner;
    final AudioItem item;

    Audio522574_ItemInfoListener(Audio522574 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo result) {
        // The owner does all display work, and this listener only adds the item captured at
        // construction.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String requestUri, int responseCode) {
        // Only a parse or I/O error records the request URI in lastHtml; every other error code
        // is ignored.
        if (responseCode == ItemInfoTask.ERROR_PARSE || responseCode == ItemInfoTask.ERROR_IO) {
            this.owner.lastHtml = requestUri;
        }
    }
}
