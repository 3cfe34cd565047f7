package com.mivorio.dev847049.app961748;

final class ItemInfoListener implements ItemInfoTask.ResultListener {

    final Audio523537 owner;
    final AudioItem item;

    ItemInfoListener(Audio523537 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String displayMessage, final int response) {
        // Only response codes -3 and -1 keep the message; any other code leaves lastBadHtml
        // unchanged.
        if ((response == -3) || (response == -1)) {
            this.owner.lastBadHtml = displayMessage;
        }
    }

    @Override
    public final void onResult(final TrackInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }
}
