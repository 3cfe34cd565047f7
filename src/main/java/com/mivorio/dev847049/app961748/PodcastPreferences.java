/*
 * Gives the player type for podcasts; it returns STREAM for every context.
 */
package com.mivorio.dev847049.app961748;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
