/*
 * Checks Playlist's shuffled play order without any service. A helper builds a playlist of
 * numbered tracks, and the test steps through it with next and previous to show that a pass covers
 * every track once and wraps, and that reshuffling changes the order.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++)
            files[i] = "track" + i + ".mp3";
        // The file names double as titles; the description and type arrays are passed empty.
        return new Playlist.PlaylistBuilder("list", null).addTracks(files, files, new String[0], new String[0]).build();
    }

    @Test
    public void shuffledPlayOrderVisitsEveryTrackOnceAPassAndChanges() {
        // Shuffle: one pass visits every track once, in the shuffled order, then wraps to its start.
        Playlist shuffled = playlist(8);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.shuffle();
        List<Integer> pass = new ArrayList<Integer>();
        for (int i = 0; i < 8; i++) {
            // Each pass is walked with next alone; the index after each step is the track that
            // step reached.
            shuffled.next(Playlist.AdvanceReason.MANUAL);
            pass.add(shuffled.getCurrentIndex());
        }
        // Eight distinct indexes in eight steps means no track repeats within a pass.
        assertEquals(8, new HashSet<Integer>(pass).size());
        shuffled.next(Playlist.AdvanceReason.MANUAL);
        // Under ALL_TRACKS the ninth step wraps to the pass's first track, and previous from there
        // returns to its last.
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
        // Five shuffles of eight tracks must give at least two different orders; the test fails
        // only if all five match.
        assertTrue(orders.size() > 1);
    }
}
