/*
 * Keeps an activity's ad container out of the layout: showBanner empties the given LinearLayout
 * and sets it to GONE so it takes no space, and it ignores a null container.
 */
package com.mivorio.dev847049.app961748;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads and hides the ad
 * container.
 */
public final class AdManager {
    private AdManager() {
    }

    static void showBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
