/*
 * Collects local broadcasts for tests. The constructor registers this receiver for the given
 * actions with the app's LocalBroadcastManager, and onReceive appends each delivered intent.
 * actions and last idle the main looper first, so pending deliveries arrive before anything is
 * read. Callers share the received list and may clear it between steps.
 */
package com.mivorio.dev847049.app961748;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions, in order. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents that carry CATEGORY_DEFAULT match only if the filter lists it; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    Intent last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when nothing has been received.
        return received.get(received.size() - 1);
    }
}
