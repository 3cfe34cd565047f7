/*
 * Ties one ItemInfoTask lookup to an Audio522576 screen and the item it was made for. Results go
 * to showTrackInfo with that item, whichever item the screen shows when the reply arrives.
 */
package com.mivorio.dev847049.app961748;

final class Audio522576_ItemInfoListener implements ItemInfoTask.ResultListener {
    final Audio522576 outer;
    final AudioItem item;

    Audio522576_ItemInfoListener(Audio522576 audio522576, AudioItem audioItem) {
        this.outer = audio522576;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a parse or I/O error records the url as the last bad URL; any other code is ignored.
        if (code == ItemInfoTask.ERROR_PARSE || code == ItemInfoTask.ERROR_IO) {
            this.outer.lastBadUrl = url;
        }
    }
}
