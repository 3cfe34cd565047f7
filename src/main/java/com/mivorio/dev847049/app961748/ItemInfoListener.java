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
        // Only a parse or I/O error keeps the message; any other code leaves lastBadHtml
        // unchanged.
        if ((response == ItemInfoTask.ERROR_PARSE) || (response == ItemInfoTask.ERROR_IO)) {
            this.owner.lastBadHtml = displayMessage;
        }
    }

    @Override
    public final void onResult(final TrackInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }
}
