package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
            files[i] = "track" + i + ".mp3";
        return new Playlist.PlaylistBuilder("list", null).addTracks(files, files, new String[0], new String[0]).build();
    }

    @Test
    public void playOrderFollowsRepeatAndShuffle() {
        Playlist list = playlist(3);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        list.next(Playlist.AdvanceReason.MANUAL);
        // Repeat off: the end stays the end, and so does the start going back.
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        // Repeat one: a track that ends plays again, a manual step moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        // Repeat all: both ends wrap.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // Shuffle: one pass visits every track once, in the shuffled order, then wraps to its start.
        Playlist shuffled = playlist(8);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.shuffle();
        List<Integer> pass = new ArrayList<Integer>();
        for (int i = 0; i < 8; i++) {
            shuffled.next(Playlist.AdvanceReason.MANUAL);
            pass.add(shuffled.getCurrentIndex());
        }
        assertEquals(8, new HashSet<Integer>(pass).size());
        shuffled.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(pass.get(0), Integer.valueOf(shuffled.getCurrentIndex()));
        shuffled.previous();
        assertEquals(pass.get(7), Integer.valueOf(shuffled.getCurrentIndex()));
        // Every shuffle makes a new order.
        Set<String> orders = new HashSet<String>();
        for (int i = 0; i < 5; i++) {
            shuffled.shuffle();
            StringBuilder order = new StringBuilder();
            for (int j = 0; j < 8; j++) {
                shuffled.next(Playlist.AdvanceReason.MANUAL);
                order.append(shuffled.getCurrentIndex());
            }
            orders.add(order.toString());
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    public void adapterBindsTitlesAndReportsPositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicked = {-1};
        final int[] menuFor = {-1};
        Playlist list = playlist(3);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override public void onItemClick(int position) { clicked[0] = position; }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override public void onItemContextMenu(ContextMenu menu, int position) { menuFor[0] = position; }
        }, list, R.layout.audio_list_row_audio522559);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View row = recycler.getChildAt(1);
        assertEquals("track1.mp3", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        row.performClick();
        assertEquals(1, clicked[0]);
        recycler.getChildAt(2).performLongClick();
        assertEquals(2, menuFor[0]);
    }
}
