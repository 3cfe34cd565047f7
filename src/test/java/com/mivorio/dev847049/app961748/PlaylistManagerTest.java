/*
 * Runs one test per screen's playlist manager. Each parameter names the screen and the static
 * getter and setter through which the test reads and seeds that manager's playlist. Requests use
 * the manager's own action and broadcast prefixes and are handled by calling onHandleIntent on a
 * new instance on the test thread, so each step has finished before its broadcasts are read. One
 * file is taken through missing, expanded and saved, loaded, stale and cancelled, and each step
 * depends on what the steps before it wrote, so their order matters.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each screen's playlist manager: load, expand, save, stale and missing files, cancel. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra keys share one prefix across screens, unlike the actions and broadcasts, which
     * carry the screen.
     */
    private static final String EXTRA = "com.mivorio.dev847049.app961748.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds a screen, a getter name and a setter name; the names differ per manager,
        // so they are looked up by reflection.
        return Arrays.asList(new Object[][] {
            {"522557", "getCurrentPlaylist", "setCurrentPlaylist"},
            {"522559", "getSharedPlaylist", "setSharedPlaylist"},
            {"522574", "getCurrentPlaylist", "setCurrentPlaylist"},
            {"522576", "getLoadedPlaylist", "setLoadedPlaylist"},
            {"523533", "getCurrentPlaylist", "setCurrentPlaylist"},
            {"523537", "getCurrentPlaylist", "setCurrentPlaylist"},
            {"523541", "getCurrentPlaylist", "setCurrentPlaylist"},
            {"523546", "getCurrentPlaylist", "setCurrentPlaylist"},
        });
    }

    private final String screen;
    private final Class<?> managerClass;
    private final Method getPlaylist;
    private final Method setPlaylist;
    private final Broadcasts broadcasts;

    public PlaylistManagerTest(String screen, String getter, String setter) throws Exception {
        this.screen = screen;
        managerClass = Class.forName("com.mivorio.dev847049.app961748.Audio" + screen + "_PlaylistManager");
        // Both are static methods and are later invoked with a null target.
        getPlaylist = managerClass.getDeclaredMethod(getter);
        setPlaylist = managerClass.getDeclaredMethod(setter, Playlist.class);
        // Broadcast actions include the screen, so each parameter gets its own recorder.
        String prefix = "com.mivorio.dev847049.app961748.Audio" + screen + ".PlaylistManager.broadcast.";
        broadcasts = new Broadcasts(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
            prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    @BeforeClass
    public static void serveStubs() throws Exception {
        // Started once for the whole class; it serves the remote content that expanding reads.
        StubServer.start();
    }

    @AfterClass
    public static void stopStubs() {
        StubServer.stop();
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class, with no data URI.
        return new Intent("com.mivorio.dev847049.app961748.Audio" + screen + ".PlaylistManager.action." + action, null,
            RuntimeEnvironment.getApplication(), managerClass);
    }

    /** Runs the request on a new manager instance, as its worker thread would. */
    private IntentService handle(Intent request) throws Exception {
        // The new instance's own worker is not used for this request. onHandleIntent is protected,
        // so it is opened by reflection and run on the test thread.
        IntentService manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class), request).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, request);
        return manager;
    }

    private Intent load(String file, long maxAge) throws Exception {
        // MAX_AGE_MILLISECS bounds the file's age; 86400000 ms is one day, so a file written
        // moments ago counts as fresh.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return broadcasts.last();
    }

    private int res(String type, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier("Audio" + screen + "_track_" + name, type, "com.mivorio.dev847049.app961748");
    }

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        String file = "Audio" + screen + "_playlist.json";
        // Deleting first makes the missing case hold whatever earlier runs left behind.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), file).delete();

        Intent missing = load(file, 86400000L);
        assertTrue(missing.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // The screen seeds the manager with an empty playlist carrying folder, modes and id.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        seed.folder = "Audio" + screen + "/playlist_961748_847049_" + screen;
        seed.expandMode = Playlist.ExpandMode.AUTOMATIC;
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        seed.id = "com.mivorio.dev847049.app961748.Audio" + screen;
        // The setter is static, so the target is null; EXPAND works on the playlist set here.
        setPlaylist.invoke(null, seed.build());
        // Four resource ids describe the screen's tracks. SAVE_AFTER_EXPANDING makes the manager
        // write FILENAME after expanding, so a saved broadcast follows the expanded one.
        handle(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", res("array", "files"))
            .putExtra(EXTRA + "TITLES_RES_ID", res("array", "titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res("array", "descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res("array", "types"))
            .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The trailing comma and space mean PLAYLIST_EXPANDED was not the last broadcast; the next
        // line expects PLAYLIST_SAVED to be last.
        assertTrue(broadcasts.actions().toString(), broadcasts.actions().toString().contains("PLAYLIST_EXPANDED, "));
        assertTrue(broadcasts.last().getAction().endsWith("PLAYLIST_SAVED"));
        Playlist expanded = (Playlist) getPlaylist.invoke(null);
        // Two asset tracks, the playlist file entry replaced by the two tracks it lists, the stream.
        assertEquals(5, expanded.size());
        // Index 2 is the first of the playlist file's tracks, an address on StubServer under the
        // screen's name.
        assertEquals("http://localhost:8765/" + screen + "/track3.mp3", expanded.getUri(2));
        // The second track from the playlist file also has the REMOTE source.
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(3).source);
        assertEquals(seed.folder, expanded.folder);

        // Clearing the static playlist makes the next load depend on the saved file alone.
        setPlaylist.invoke(null, (Playlist) null);
        Intent loaded = load(file, 86400000L);
        assertTrue(loaded.getAction().endsWith("PLAYLIST_LOADED"));
        Playlist reloaded = (Playlist) getPlaylist.invoke(null);
        assertEquals(expanded.id, reloaded.id);
        assertEquals(expanded.size(), reloaded.size());
        for (int i = 0; i < expanded.size(); i++)
            assertTrue(expanded.getItem(i).isSameItem(reloaded.getItem(i)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertEquals(expanded.folder, reloaded.folder);

        // Sleeping 5 ms makes the file older than the 1 ms maximum age used next, so the load
        // reports STALE.
        Thread.sleep(5);
        Intent stale = load(file, 1);
        assertTrue(stale.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A cancel reaches the manager ahead of its queue; the load it then handles is cancelled.
        Intent request = intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        IntentService manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class), request).create().get();
        // Delivered through onStartCommand, the path a start request takes, before the load below
        // reaches onHandleIntent.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, request);
        assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }
}
