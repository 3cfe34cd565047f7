/*
 * Keeps the standard RecyclerView behaviour, except that when the view leaves its window it drops
 * its adapter.
 */
package com.mivorio.dev847049.app961748;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current item views, so this view no
        // longer references the adapter or its views once detached.
        swapAdapter(null, true);
    }
}
