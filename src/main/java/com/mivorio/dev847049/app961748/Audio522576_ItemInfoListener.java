package com.mivorio.dev847049.app961748;

final class Audio522576$16 implements ItemInfoTask.ResultListener {
    final /* synthetic */ Audio522576 outer;
    final /* synthetic */ AudioItem item;

    Audio522576$16(Audio522576 audio522576, AudioItem audioItem) {
        this.outer = audio522576;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String reason, int fixable) {
        // Only codes -3 and -1 record the reason as the last bad URL; any other code is ignored.
        if (fixable == -3 || fixable == -1) {
            this.outer.lastBadUrl = reason;
        }
    }
}
