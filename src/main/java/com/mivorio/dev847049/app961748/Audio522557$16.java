package com.mivorio.dev847049.app961748;

/**
 * Passes a metadata fetch result for one item back to the activity.
 */
final class Audio522557$16 implements ItemInfoTask.ResultListener {
    final Audio522557 this$0;
    final AudioItem val$item;
    
    Audio522557$16(final Audio522557 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackInfo audioResult) {
        this.this$0.showTrackInfo(this.val$item, audioResult);
    }
    
    @Override
    public final void onError(final String lastBadUrl, final int errorCode) {
        // Only codes -1 and -3 record the failing URL. Every other code is ignored.
        switch (errorCode) {
            default: {
                break;
            }
            case -1:
            case -3: {
                this.this$0.lastBadUrl = lastBadUrl;
            }
        }
    }
}
