/*
 * Drives AudioService directly through onStartCommand and checks four things: how it advances at
 * the end of a track, how it waits for a playlist that is not there yet, the notification it
 * posts, and how SetRingtoneService refuses a live stream. setUp gives every track a two-second
 * duration, registers a Broadcasts recorder and installs a playlist built from the screen's
 * resource arrays, so each test starts from the same state. Time moves only when the main looper
 * is idled, so playback steps happen inside send or an explicit idleFor. states drains the
 * recorded state broadcasts, so each check sees only what happened since the previous call.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's action strings; send appends names such as PLAY or STOP to it.
     */
    private static final String AUDIO = "com.mivorio.dev847049.app961748.audio.action.";
    /**
     * Serves both as the playlist id and as the activity class name; the notification test expects
     * the content intent to target this class, and the delayed-load test names it as the wanted
     * playlist.
     */
    private static final String SCREEN = "com.mivorio.dev847049.app961748.Audio522559";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track the tests play lasts two seconds in the player stand-in.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Registered before the service is built, so no state broadcast sent by a later start is
        // missed.
        broadcasts = new Broadcasts(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
            AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR);
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app)
            .addTracks(app, R.array.Audio522559_track_files, R.array.Audio522559_track_titles, R.array.Audio522559_track_descriptions, R.array.Audio522559_track_types);
        // The folder and id must be set on the builder before build, since build takes them from
        // there.
        builder.folder = "Audio522559/playlist_961748_847049_522559";
        builder.id = SCREEN;
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    /**
     * Starts the service with the action as the system would, then idles the main looper so the
     * broadcasts and handler work it posts run before the caller asserts. A negative index leaves
     * out EXTRA_TRACK_INDEX, which is how STOP is sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(AUDIO + action);
        if (index >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the EXTRA_STATE values in arrival order and clears everything recorded, so a call
     * both discards earlier broadcasts and leaves the next call only newer ones. actions() is
     * called for its idle of the main looper, which delivers pending broadcasts; its result is
     * dropped.
     */
    private List<String> states() {
        List<String> states = new java.util.ArrayList<String>();
        broadcasts.actions();
        for (Intent intent : broadcasts.received)
            if (intent.getAction().equals(AudioService.BROADCAST_STATE_CHANGED))
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
        broadcasts.received.clear();
        return states;
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        send("PLAY", 0);
        // Drops the states from starting playback, so the next check sees only what the track end
        // causes.
        states();
        // 2100 ms passes the two-second end of track 0 by 100 ms; the playlist moves to index 1,
        // which is prepared and played, as the asserted states show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // Set on the playlist object the service was given, so the next track end sees the change
        // without any intent.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        int last = playlist.size() - 1;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS is checked from the last index, where the end of the track must wrap to index
        // 0.
        send("PLAY", last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send("PLAY", last);
        // Clears the states caused by restarting the last track, so only the reaction to its end
        // is checked.
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // With OFF, the end of the last track yields a single Stopped state and nothing is
        // prepared.
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void aTrackOfAPlaylistNotHereYetPlaysOnceItsManagerLoadsItAfterExpanding() throws Exception {
        // With no playlist the service cannot play index 1 itself. The extras give it the id it
        // waits for, a title to show meanwhile, and a PendingIntent that starts the manager's
        // load.
        service.setPlaylist(null);
        Intent load = Audio522559_PlaylistManager.createLoadIntent(app, "Audio522559_playlist.json");
        service.onStartCommand(new Intent(AUDIO + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
            .putExtra(AudioService.EXTRA_PLAYLIST_ID, SCREEN).putExtra(AudioService.EXTRA_TITLE, "The End")
            .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(app, 1, load, android.app.PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service asks the screen's manager for the playlist and shows the track meanwhile.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("The End", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // A manager hands over the seed it expanded, without tracks, and then saves the expanded
        // playlist; the service asks again for the playlist it waits for, and only for that one.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("another screen", null).build());
        shadowOf(Looper.getMainLooper()).idle();
        // A seed with another id must not make the service request a load again.
        assertNull(shadowOf(app).getNextStartedService());
        // The matching seed has no tracks, so the service stays stopped and keeps waiting.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder(SCREEN, null).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        new Playlist.PlaylistLoader(playlist).save(app, "Audio522559_playlist.json");
        // The request that follows the save has the same action as the first load intent.
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), again.getAction());
        // Runs that request on a new manager instance and waits for its worker. The loaded
        // playlist then reaches the service, which plays index 1, the track first asked for.
        Host.drain(Robolectric.buildService(Audio522559_PlaylistManager.class, again).create().startCommand(0, 1).get());
        assertTrue(service.isPlaying());
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);
    }

    @Test
    public void theNotificationReopensTheScreen() {
        send("PLAY", 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // getSavedIntent reads back the intent the PendingIntent wraps, which PendingIntent itself
        // does not expose.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
        // STOP is sent without an index and must also end the foreground state.
        send("STOP", -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void settingALiveStreamAsASoundIsRefused() throws Exception {
        // Records both outcomes of the ringtone service; only the last one delivered is checked.
        Broadcasts results = new Broadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioItem stream = new AudioItem("http://localhost:8765/stream", "Live", null, AudioItem.TrackType.STREAM);
        // onHandleIntent runs on the test thread, so the outcome is already sent when last() idles
        // the looper to deliver it.
        ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class)
            .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, stream)
            .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        // The refusal shows as the error broadcast being the last one received, rather than
        // BROADCAST_RINGTONE_SET.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, results.last().getAction());
    }
}
