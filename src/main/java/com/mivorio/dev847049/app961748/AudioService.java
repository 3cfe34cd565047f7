/*
 * Plays a playlist through one MediaPlayer at a time. Commands arrive as intents in onStartCommand
 * and go to play, pause, stop or step. A PLAY for a playlist that is not loaded is deferred until
 * its manager delivers the playlist through onPlaylistLoaded, which is posted to the main thread.
 * Every state change goes through setState, which mirrors the state into the playlist, broadcasts
 * it locally and updates the foreground notification. A track's source is picked in order: its
 * file in the shared cache, then an asset, then the network.
 */
package com.mivorio.dev847049.app961748;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with the platform MediaPlayer. Screens bind to it and drive it with
 * intents; it reports through local broadcasts and, while playing, a notification that reopens
 * the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped leads to Preparing and then Playing, Playing and Paused alternate, and errors, stop
     * and the end of the list all return to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.mivorio.dev847049.app961748.";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PACKAGE + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Kept apart from the saver's 2 and the updater's 3.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, which a playlist manager's results reach from its worker thread. */
    private static AudioService instance;
    /**
     * Bound to the main looper, so callbacks from a manager's worker thread reach the service on
     * the thread all its other methods run on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Track to play once a deferred playlist arrives; screens reset it to 0 whenever they take
     * control.
     */
    public int startIndex;
    /**
     * True only between deferPlay and the delivery of the awaited playlist, a failed load intent
     * or a screen clearing it; isWaitingFor ignores every delivery while it is false.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private PendingIntent loadIntent;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Kept across commands: an intent without EXTRA_PLAYER_TYPE reuses the last value, which every
     * state broadcast echoes.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before the notification goes, so nothing keeps playing once the
        // service leaves the foreground.
        releasePlayer();
        stopForeground(true);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or one without an action does nothing, and START_NOT_STICKY keeps the
        // system from restarting the service with a null intent.
        if (action == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // -1 stands for the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: with no playlist, or with playlist "A" while the request names "B", the
            // play is deferred; a request without an id plays on whatever playlist is set.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                deferPlay(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Stops playback and removes the notification before the service ends itself.
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            step(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            step(false);
        }
        return START_NOT_STICKY;
    }

    /**
     * The playlist to play is not here yet: its manager is asked to load it, and the track starts
     * when onPlaylistLoaded hands it over.
     */
    private void deferPlay(String playlistId, int index, Intent intent) {
        // Saved for onPlaylistLoaded, which plays this index once the playlist arrives.
        startIndex = index;
        autoPlay = true;
        pendingPlaylistId = playlistId;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);
        loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can never deliver, so the wait ends here and the screen
                // gets the error.
                autoPlay = false;
                broadcastError(e.getMessage());
            }
        }
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted because managers call this from their worker threads; instance is read when the
        // task runs, so a service destroyed in between is skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(loaded)) {
                    // autoPlay is cleared first, so a second delivery of the same playlist does
                    // not restart playback.
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    service.play(service.startIndex);
                }
            }
        });
    }

    /**
     * A manager hands over the playlist it expanded from, whose id names the playlist, and saves
     * the expanded one next. A deferred play of it sends its load intent again, which the manager
     * handles after saving, so the tracks arrive through onPlaylistLoaded.
     */
    static void onPlaylistExpanded(final Playlist seed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(seed))
                    service.sendLoadIntent();
            }
        });
    }

    private boolean isWaitingFor(Playlist playlist) {
        // Example: pending "B", autoPlay true and a playlist with id "B" match; the same playlist
        // after a screen took control, or any other id, does not.
        return playlist != null && autoPlay && playlist.id != null && playlist.id.equals(pendingPlaylistId);
    }

    /** Plays the track at index (-1: the current one), or resumes it when it is paused. */
    private void play(int index) {
        // A missing or empty playlist ignores the request and leaves the state as it was.
        if (playlist == null || playlist.size() == 0)
            return;
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (!playlist.isValidIndex(index))
            return;
        // Resumes only a paused player on the same track; any other index, or a player in another
        // state, prepares the track afresh.
        if (state == PlaybackState.Paused && player != null && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        prepare();
    }

    /** Starts preparing the playlist's current track. */
    private void prepare() {
        // Releasing first keeps a single player; callbacks from the old one are then dropped by
        // the identity checks in the listeners.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null)
            return;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title != null ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            // A track downloaded into the shared cache plays from its file.
            AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
            String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
            // The record must be flagged cached and its file must still exist; otherwise playback
            // falls back to the asset or the URL.
            if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder the
                // uri is used as the asset path.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, since the player does
                    // not need it after that call.
                    afd.close();
                }
            } else {
                // Both REMOTE and STREAM tracks are read from the URL here.
                streaming = true;
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // Preparation runs off the main thread; onPrepared starts playback, and Preparing is
            // set first so screens show it at once.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // The RuntimeException catch also covers the state and argument errors setDataSource
            // can throw; without a message the uri is reported.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Calls from a player already replaced are ignored.
        if (mediaPlayer != player)
            return;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player)
            return;
        // If Playlist.next reports no further track, playback stops and the position resets to 0.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so the player does not follow it with
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        broadcastError(message);
        stop();
    }

    private void pause() {
        // Only a playing track pauses; a pause during preparation is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // A position of 0 lets screens reset their seek bars.
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, 0);
        broadcast(intent);
    }

    /** Next or previous track; it plays unless the player was stopped. */
    private void step(boolean forward) {
        if (playlist == null)
            return;
        // Preparing and Paused count as playing, so stepping from a paused track starts the new
        // one; from Stopped only the index moves.
        boolean wasPlaying = state != PlaybackState.Stopped;
        boolean moved = forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        if (!moved)
            return;
        if (wasPlaying) {
            prepare();
        } else {
            // Screens still learn of the new track and its title without anything being prepared.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            AudioItem item = playlist.getCurrentItem();
            setNowPlayingText(item == null ? "" : item.title != null ? item.title : item.uri);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset here, so isStreaming is false whenever no player exists.
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist object, so it carries the state along with it.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // A null text becomes "", so broadcasts and the notification title never carry null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In the foreground with a notification while preparing or playing; paused keeps the
     * notification, stopped removes it. Its intent reopens the screen whose playlist plays.
     */
    private void updateNotification() {
        // Stopped leaves the foreground and removes the notification; Paused leaves the foreground
        // but keeps the notification on screen.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed from API 26 on; creating a channel that already exists changes nothing.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The playlist id names the screen's activity class; without an id the app's launch
        // activity is used.
        Intent screen = playlist != null && playlist.id != null
            ? new Intent().setClassName(this, playlist.id)
            : getPackageManager().getLaunchIntentForPackage(getPackageName());
        screen.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent whose extras are
        // replaced on each update.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
            PendingIntent.FLAG_UPDATE_CURRENT);
        // Starting the foreground again with the same id only replaces the notification, so each
        // state change refreshes it.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build());
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        // Preparing is excluded because the player cannot report its position or duration until it
        // is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getPosition() {
        // -1 marks that no prepared track exists.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Without a prepared track the seek and its broadcast are skipped.
        if (hasTrack()) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Plays from the network rather than from a file. */
    public boolean isStreaming() {
        // Checks the player as well, since streaming stays false only after release.
        return player != null && streaming;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only swaps the reference: a playing track continues, and the next prepare reads the new
        // playlist.
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These getters expose the action constants that screens put on their command intents.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
