/*
 * Presents a list of audio tracks with transport controls and drives playback through a bound
 * AudioService. It keeps the list, seek bar, title and shuffle/repeat indicators in step with that
 * service. onCreate either builds the playlist from resource arrays or asks
 * Audio523546_PlaylistManager to load or expand it. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them. When the service
 * connects, the screen's playlist is reconciled with the one the service holds and any pending
 * auto-play runs. Shuffle and repeat modes live in a named preferences file and are pushed to both
 * the local and the service's playlist, while row context menus start downloads, sound
 * assignments, sharing and a two-stage track-info dialog.
 */
package com.mivorio.dev847049.app961748;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio523546 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------
    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last primary colour received in onToolbarSwatchReady, painted onto the music controls bar;
     * it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    // ------------------------------------------------------------
    // MEMBER VARIABLES
    // ------------------------------------------------------------
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_INDEX = "currentTrack";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate, so the
     * expandable flag, title text, deferred spinner and refresh-menu choice survive recreation.
     */
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESHING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Extras put on the background-play intent built from the context menu: the id of the playlist
     * on screen and the action prefix of Audio523546_PlaylistManager.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev847049.app961748.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev847049.app961748.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Unlike the bundle keys around it, this one is stored in getPreferences: savePlaylistState
     * writes the first fully visible row and refreshList scrolls back to it.
     */
    private static final String BUNDLE_LAST_POS = "listIndex";
    /**
     * Keys for the track-info dialog's contents and scroll offset, saved so a dialog open across
     * recreation reappears with the same text and position.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected leaves it in place, so every caller null-checks it rather than relying
     * on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection. While it is null, the context-menu download,
     * play-in-background and delete actions fall back to sending intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop. Its loop polls isCancelled, so it ends early, and
     * onPostExecute skips the list refresh.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for dialog 2 and filled each time onPrepareDialog runs;
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Written by showTrackInfo and copied into and out of the instance state; onPrepareDialog
     * hides any section whose string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is saved as a parcelable so an
     * interrupted fetch restarts after recreation. It is cleared by showTrackInfo, by cancelling
     * the progress dialog, by a failed asset open and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelling the progress dialog or destroying the screen cancels it
     * with interruption allowed and drops the reference.
     */
    LoadTask metadataTask;

    /**
     * Compared in isNewBadHtml: a live item whose uri equals this value skips the network fetch
     * and gets an empty info dialog. It is restored from the instance state under its own key.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's track resources. It decides between
     * manager-driven loading and a direct build in onCreate, and it gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshList first acts on it plays track 0 and clears it, so later
     * reconnections in the same instance do not restart playback.
     */
    private boolean autoPlayPending;
    private boolean resumedFlag;
    /**
     * -1 until onCreate assigns AppInfo.getAppNameResId.
     */
    int appColor = -1;

    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm) and the row index across a
     * permission dialog or a settings round trip. A value of -1 in either means nothing is
     * pending, and each handler that finishes the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, kept only when needRefreshAction is set. It is null before the
     * menu is built, which is why showRefreshing records progressWhenReady instead of expanding
     * it.
     */
    private MenuItem refreshItem;

    /**
     * Set when showRefreshing runs before the menu exists; onCreateOptionsMenu replays the spinner
     * and hideRefreshing clears the flag. It is saved in the instance state under REFRESHING.
     */
    private boolean progressWhenReady;
    /**
     * Chooses in onCreateOptionsMenu whether the refresh item stays; set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers reset it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. It is replaced by manager broadcasts, swapped for the service's
     * own instance when that one isSamePlaylist, and read by nearly every control handler.
     */
    private Playlist playlist;
    private AudioCacheManager metadataLoader;

    private SeekBar seekBar;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new shuffle or repeat message changes the text of one Toast object
     * rather than creating another each time.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * applyThemeColor replaces both tints before the controls are coloured.
     */
    private int activeTint = ThemeUtils.DEFAULT_TEXT_COLOR;
    private int inactiveTint = ThemeUtils.DEFAULT_TEXT_COLOR;

    /**
     * bindRequested stops onStart from binding a second time while a bind is still waiting for its
     * connection. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate which context-menu entries onItemContextMenu adds and which selections
     * onContextItemSelected acts on; shareMenuVisible instead keeps or removes the toolbar share
     * item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the paused-time blink, flipped on every tick of blinkHandler that finds the time
     * view.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * showTrackInfo and the dialog 3 error paths post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    // ------------------------------------------------------------
    // Instance variables
    // ------------------------------------------------------------
    private int autoPlayTrack = -1;

    // ------------------------------------------------------------
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the cast assumes the bound
            // service is an AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            Playlist oldPlaylist;
            Playlist activePlaylist;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar and title reflect whatever
            // the service is doing, even when it belongs to another playlist.
            refreshPlaybackUi();

            // A service paused on this playlist gets the blinking time display at once, matching
            // what a Paused broadcast would do.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null) ) {
                activePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one simply receives this screen's list,
                // at start index 0 and without auto-play, so binding alone does not start audio.
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    oldPlaylist = playlist;
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance and hands it to the adapter, so the list and the service
                    // share the current index and state. A different playlist in the service is
                    // left playing untouched.
                    if (oldPlaylist.isSamePlaylist(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // Pending auto-play runs only once the service is known. An explicit track from
                // the intent wins; otherwise track 0 plays when autoPlayPending is set. Both
                // markers are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes whether or not a playlist exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            serviceBound = false;
        }

    };
    // ------------------------------------------------------------
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            // Points the cache service at "audio_cache.dat" and then calls mergeAndDelete with
            // this screen's own cache file name, in that order.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio523546_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataLoader = null;
        }

    };
    // ------------------------------------------------------------
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the current-time label between visible and invisible; nothing
            // changes while the view has not been looked up. stopBlinking halts the timer and
            // forces the label visible again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // ------------------------------------------------------------
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Polls the service while audio plays. Each run copies the position to the seek bar
            // and label, then reposts itself after 1000 ms only if isPlaying is still true, so
            // pausing or stopping ends the loop after one more run.
            if (audioService != null) {

                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service reports none, and the label then reads
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting depends on the seek bar; once onStop nulls seekBar, the next
                        // run does nothing and the loop ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };


    // ------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts are ignored unless the bound service holds this screen's playlist, so
            // playback started from another screen leaves these controls alone.
            String action = intent.getAction();
            String state;
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.STATE");
                intent.getIntExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; Enum.valueOf throws on null or on
                // an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing triggers a full refresh, which resets the seek range to the
                        // current duration and restarts the once-a-second position updates.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    // Preparing shows the pause button early and zeroes the position, so the
                    // controls react before the audio is ready.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here. A Stopped broadcast
                        // clears the title only when the title is not already the no-track
                        // placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // ignore other states
                        break;
                }
                // Every state change redraws all rows, so per-track indicators follow the service.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts update the bar and label directly, without asking the
                    // service.
                    int position = intent.getIntExtra("com.mivorio.dev847049.app961748.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder. A non-empty text while
                // the service is stopped becomes blank instead, unless the current title is
                // already the placeholder. For example, stopped with title "Song A" and new text
                // "Song B" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState pbState = audioService.getPlaybackState();
                        if (pbState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev847049.app961748.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message is ignored.
                String msg = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    // ------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    // ------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // ------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist oldPlaylist;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // Computed before the playlist is replaced. The service is handed the new list only if
            // it has no playlist or still holds one that isSamePlaylist the old list, so another
            // screen's playback is not replaced.
            boolean notifyActivityService = false;
            String action = intent.getAction();
            if ("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                oldPlaylist = playlist;
                notifyActivityService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(oldPlaylist)));
                // Repeat and shuffle modes come from the preferences, not from the loaded file, so
                // a reloaded list keeps the user's current choices.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio523546_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService runs with the playlist field already replaced. The
                    // explicit setPlaylist below then repeats the hand-over when
                    // notifyActivityService allows it, again with start index 0.
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back through the manager. The expanded
                    // branch below does not call this; expandPlaylist sends SAVE_AFTER_EXPANDING
                    // instead.
                    savePlaylist();
                    if (notifyActivityService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays
                // through an expand request.
                expandPlaylist();
            } else if ("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                oldPlaylist = playlist;
                notifyActivityService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(oldPlaylist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio523546_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (notifyActivityService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager reports no current playlist.
                hideRefreshing();
            } else if ("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //
            } else if ("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.ERROR".equals(action)) {
                String key = "com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS";
                // The status extra must be a PlaylistStatus name or valueOf throws. Only
                // ERROR_EXPANDING has an effect here, which is to hide the spinner.
                String status = intent.getStringExtra(key);
                if (status != null) {
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(status);
                    switch (newStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break; // ignore others
                    }
                }
            }
        }

    }
    // ------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and services are read. It must be set before execute, because
         * doInBackground dereferences it first thing.
         */
        Audio523546 activity;
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] args) {
            // Reconciles each playlist item's cache record with the files on disk and, when the
            // service is bound, with its playback state. The returned flag tells onPostExecute
            // whether the list needs redrawing.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When CachePolicy.isStorageAvailable is false, no file is checked, so every
                // cached or downloaded record is treated as missing.
                boolean shouldUseAssets = CachePolicy.isStorageAvailable();
                boolean allowDownloads = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // active is true only when the service holds this playlist. Otherwise
                    // activeItem is the empty item and no row counts as the current track.
                    boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = (active) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop rechecks isCancelled on every item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; (!isCancelled()) && (i < count); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean activeTrack = item.isSameItem(activeItem);
                            // check if cache file still exists
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged as cached whose file is gone loses the flag; a
                                // present file leaves the record as it is.
                                if (cacheItem.cached) {
                                    boolean assetExists = false;
                                    if (shouldUseAssets) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                            assetExists = new File(
                                                    activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                        }
                                    }
                                    if (!assetExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean bgExists = false;
                                    if (shouldUseAssets) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                            bgExists = new File(
                                                    activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                        }
                                    }
                                    if (bgExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // file is missing, reset status to none
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the snapshot fetched before the updates
                                // above, so a change made earlier in this pass does not alter this
                                // check.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are sent to the download queue only while downloads
                                // are allowed and the item is cacheable and not live.
                                if (allowDownloads && (status == CacheItem.CacheState.QUEUED)) {
                                    // still allowed, start download
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    if (!active || !activeTrack) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service whether or not it was
                            // downloaded: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and untouched otherwise.
                            if (active && activeTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. continue skips the changed flag
                    // for a cached item whose file exists and for records that are neither cached
                    // nor DOWNLOADED; for example, a QUEUED item leaves changed as it was.
                    int count = activity.playlist.size();
                    for (int i = 0; (!isCancelled()) && (i < count); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // check if cache file still exists
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean assetExists = false;
                                    if (shouldUseAssets) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                            assetExists = new File(
                                                    activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                        }
                                    }
                                    if (!assetExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean bgExists = false;
                                    if (shouldUseAssets) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.path != null &&
                                                cacheItem.path.length() > 0) {
                                            bgExists = new File(
                                                    activity.audioCacheService.getCachePath(cacheItem.path)).exists();
                                        }
                                    }
                                    if (bgExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // file is missing, reset status to none
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService != null) {
                    }
                }
            }

            // The flag is boxed because AsyncTask is used raw, with Object results.
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.listView != null) {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the row index as their item id and the action as their group id,
        // matching what onItemContextMenu adds. An id of -1 goes straight to the superclass.
        int sel = item.getItemId();
        if (sel == -1) {
            return super.onContextItemSelected(item);
        }
        // Every listed group returns true, even when its action is disabled or does nothing; only
        // unknown groups reach the superclass.
        switch (item.getGroupId()) {
            // The three sound types share one path. With settings write access, requestSaveAs
            // checks the storage permission next; otherwise requestWriteSettings first asks for
            // that access, and the request resumes in onActivityResult.
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAs(1, sel);
                    } else {
                        requestWriteSettings(1, sel);
                    }
                    return true;
                }
                break;

            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAs(2,
                                sel);
                    } else {
                        requestWriteSettings(2,
                                sel);
                    }
                    return true;
                }
                break;

            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAs(3, sel);
                    } else {
                        requestWriteSettings(3, sel);
                    }
                    return true;
                }
                break;

            case 4: // share
                // The share text comes from describeItem. An empty result, such as for an item
                // with neither title nor uri, falls back to the listening_to string with the app
                // name.
                Intent sendIntent = null;
                if (shareMenuEnabled) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(sel);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appColor));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Stores the row as pendingItem and opens progress dialog 3, whose onPrepareDialog
            // starts the actual fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(sel);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Builds a PLAY intent for the row and wraps it in a PendingIntent for the cache
            // service to fire, together with a LOAD PendingIntent for the saved playlist file.
            // Only cacheable, non-live items qualify.
            case 11: // play in background
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(sel);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLive()) {
                        PendingIntent playPendingIntent = null;
                        // requestCode and the load intent's code both come from IdGenerator.next(),
                        // so each PendingIntent gets its own request code.
                        int requestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = null;
                        Playlist oldPlaylist = playlist;
                        String filename;
                        Intent playIntent;
                        // The same file name that savePlaylist and loadPlaylist use.
                        filename = "Audio523546_playlist.json";
                        String label = audioItem.title;
                        playIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", sel);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                        if (oldPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                Audio523546_PlaylistManager.getActionPrefix());
                        if (label != null && !label.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TITLE", label);
                        }

                        Intent loadIntent = Audio523546_PlaylistManager.createLoadIntent(this, filename);
                        loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, startDownload receives the play intent
                            // directly. Otherwise a DOWNLOAD intent carries it as AUTOPLAY_INTENT
                            // with AUTOPLAY set.
                            if (audioCacheService != null) {
                                // immediately start download
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                // ask the cache service to start the download
                                Intent backgroundIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                backgroundIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);
                                backgroundIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", true);
                                backgroundIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(backgroundIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12: // background download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(sel);
                    // Queues the download without auto-play, either on the bound cache service or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            // immediately start download
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            // ask the cache service to start the download
                            Intent backgroundIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            backgroundIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI",
                                    audioItem.uri);
                            backgroundIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", false);
                            startService(backgroundIntent);
                        }
                    }
                }
                return true;

            case 13: // cancel download
                // Cancelling needs the bound cache service. There is no intent fallback, so
                // nothing happens while it is unbound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(sel);
                    if (audioItem != null) {
                        // immediately cancel download
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14: // play
            case 15: // play selected
                playTrack(sel);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; for other rows the selection is consumed without effect.
                if (audioService != null &&
                        (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(sel))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17: // stop
                if (audioService != null &&
                        (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(sel))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // For the service's current row, the service seeks to 0 and the cached value is reset.
            // For other rows only the cached value is reset, which needs the cache service. The
            // list is redrawn when anything changed.
            case 18: // reset
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(sel)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(sel), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getUri(sel), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // remove download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(sel);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or is sent as a DELETE intent
                        // when the service is unbound.
                        if (audioCacheService != null) {
                            // immediately request deletion
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            // ask the cache service to delete the file
                            Intent backgroundIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            backgroundIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);
                            startService(backgroundIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos >= 0) {
            playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    @Override
    public void onItemContextMenu(ContextMenu menu, int sel) {
        // Entries are added only for a valid row. Each uses the row index as its item id and a
        // group id that onContextItemSelected switches on, and the ringtone entry also needs a
        // device with telephony.
        if (playlist != null && playlist.isValidIndex(sel)) {
            AudioItem audioItem = playlist.getItem(sel);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, sel, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, sel, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, sel, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, sel, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, sel, 0, R.string.audio_context_menu_share);
            }
        }

    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523546_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    /**
     * Builds "title (album, artist, year) uri" from the parts that are present, then wraps the
     * result in R.string.listening_to. For example, title "Song", no album, artist "Band", year
     * "1999" and no url give "Song (Band, 1999)". Without a title the uri alone is used; with
     * neither, an empty string is returned, so callers fall back to the app name.
     */
    private String describeItem(AudioItem audioItem) {
        boolean hasTitle = false;
        boolean hasAlbum = false;
        boolean hasArtist = false;
        String text = "";
        if (audioItem != null &&
                audioItem.title != null &&
                audioItem.title.length() > 0) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            hasTitle = title.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = year != null && year.length() > 0;

            if (hasTitle && (hasAlbum || hasArtist || hasDate)) {
                text = title + " (";
                if (hasAlbum) {
                    text = text + album;
                    if (hasArtist) {
                        text = text + ", " + artist;
                        if (hasDate) {
                            text = text + ", " + year;
                        }
                    } else if (hasDate) {
                        text = text + ", " + year;
                    }
                } else if (hasArtist) {
                    text = text + artist;
                    if (hasDate) {
                        text = text + ", " + year;
                    }
                } else if (hasDate) {
                    text = text + year;
                }
                text = text + ")";
            } else {
                text = title;
            }
            if (audioItem.isRemote()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }
        } else if (audioItem != null &&
                audioItem.uri != null &&
                audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes back from the system write-settings screen opened by
            // requestWriteSettings. If access is now granted, the saved sound request continues
            // through requestSaveAs; otherwise it is dropped.
            case 50: // write settings permission
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSaveAs(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int items;

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the screen's playlist to the service every time and starts the list's
            // current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                items = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", items);
                intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, the service skips. Otherwise only the list's
            // current index moves and no audio starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                // Mirrors the previous-track branch going forward, passing MANUAL as the advance
                // reason.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE; any value other than SEQUENTIAL counts
            // as shuffled and switches off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showedTrackInfo = false;
        setToolbarTitle(R.string.Audio523546_activity_title);
        // The controls are inflated from a stub. setInflatedId(View.NO_ID) lets the inflated root
        // keep the id from its own layout instead of receiving a new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                // prevent empty space from appearing
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip re-measuring itself when rows change.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            // Restores the dialog flag and the cached info strings, so onPrepareDialog can redraw
            // dialog 2 without fetching again.
            showedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showedTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing track info, which later selects a load
            // with max age 0.
            if (pendingItem != null) {
                showedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Pushing the restored title through setTrackTitle stores it in statusText again and
            // shows it once the view exists.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(REFRESHING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation does not replay it. A
            // launch from a notification also disables the generic auto-play of track 0.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is already busy, no new request is sent. The expandable flag is
        // recomputed only on a fresh start, and the spinner shows only while the manager is
        // expanding.
        if (Audio523546_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio523546_track_types,
                        R.array.Audio523546_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio523546_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio523546_track_types,
                    R.array.Audio523546_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a track-info dialog was open or being fetched before
                // recreation, and 86400000 ms (24 hours) otherwise. The value goes to the manager
                // as MAX_AGE_MILLISECS.
                loadPlaylist((showedTrackInfo || showingTrackInfo) ? 0 : 86400000);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, with the
                // same folder, expand mode, modes and id that expandPlaylist uses, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio523546/playlist_961748_847049_523546";
                builder = builder.addTracks(this, R.array.Audio523546_track_files,
                        R.array.Audio523546_track_titles,
                        R.array.Audio523546_track_descriptions,
                        R.array.Audio523546_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColor(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2:
                // Dialog 2 shows the fetched track info. Both OK and cancel clear
                // showingTrackInfo, so the dialog is not brought back after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Dialog 3 is the spinner shown while info is fetched. Cancelling it stops the
                // task and removes the dialog, so the next showDialog(3) builds a fresh one; with
                // no task running, cancelling only dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        // With shareMenuVisible, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        // Stops any fetch and the blink timer before the activity goes, and drops the service
        // reference.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinkHandler.stop();
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int sel = item.getItemId();
        switch(sel) {
            case R.id.goto_current_track:
                // Scrolls to the index the service reports, which requires that the service holds
                // this playlist and has a track.
                if (isPlayingThisPlaylist() && audioService.hasTrack())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                // Sharing prefers the service's now-playing text plus the uri of a remote current
                // item. It falls back to the list's own current item through describeItem, and
                // finally to the app-name message.
                if (audioService != null && audioService.hasTrack()) {
                    String label = audioService.getNowPlayingText();
                    if (label != null && label.length() > 0 &&
                            !label.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, label);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before a refresh rebuilds the list, so refreshList
                // can restore it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries apply the mode but still report unhandled, so the superclass
                // sees them too. Repeat entries report unhandled only when no playlist exists.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // An unhandled item returns false only when the superclass also declines it; everything
        // else returns true.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row and the playlist state each time the screen leaves the
        // foreground.
        savePlaylistState();
        resumedFlag = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills dialog 2 from the trackInfo fields. Any empty section has its heading,
                // divider and text hidden, while an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading;
                    View divider;
                    TextView view;
                    ScrollView sv;

                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog's pending layout, and only when a description is shown.
                            sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                final ScrollView scrollView = sv;
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch that fits the item. Live streams use ItemInfoTask
                // unless their uri equals lastBadHtml, assets are read through a file descriptor,
                // and other uris go to RemoteMetadataTask. Each task gets a listener bound to this
                // screen and the item.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            ItemInfoTask.ResultListener streamListener = new Audio523546_ItemInfoListener(this, item);
                            ItemInfoTask streamTask = new ItemInfoTask(streamListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // A live uri already recorded in lastBadHtml gets an empty result at
                            // once, without another request.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback listener = new Audio523546_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                // A dialog restored before the playlist is loaded again uses
                                // the screen's folder.
                                String folder = playlist != null ? playlist.folder : "Audio523546/playlist_961748_847049_523546";
                                if (folder != null && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                // Asset paths are folder-relative. For example, folder "a/b" and
                                // uri "t.mp3" open "a/b/t.mp3", and an empty folder uses the uri
                                // alone.
                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                // A failed open clears the task and pending item before posting
                                // Audio523546_ShowEmptyInfoTask, so a later instance-state save
                                // does not restart the fetch.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio523546_ShowEmptyInfoTask(this, item));
                                }
                            }
                        } else { // URL not asset or local file
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the spinner is removed, with
                    // the failure toast, on a later loop pass.
                    if (handler != null) {
                        handler.post(new Audio523546_ShowInfoFailureTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        // Radio items in the shuffle and repeat submenus are checked from the stored modes each
        // time the menu is prepared.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem radio = subMenu.findItem(itemId);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem radio = subMenu.findItem(itemId);
                if (radio != null) {
                    radio.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the sound mode passed to requestPermissions in
            // requestSaveAs. A grant assigns the pending row, a denial does nothing, and the
            // pending pair is reset in every case.
            case 1: // ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh here. An EXPANDED status from the manager triggers a new
        // expand and a SAVED one a load limited to 86400000 ms; other statuses leave the list as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio523546_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }

    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFlag = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while dialog 2 is showing. Otherwise no
        // offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(REFRESHING, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);

    }
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        // One bind per start. START is only the action of the bind intent, and BIND_AUTO_CREATE
        // creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.mivorio.dev847049.app961748.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null. onStop unregisters and nulls
        // them, so they are active only from start to stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the controls from whatever service reference is already held, before the new
        // connection reports.
        refreshPlaybackUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio523546_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is outstanding, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again. With seekBar null, a pending
        // progressUpdater run does nothing and stops rescheduling.
        trackTitleView = null;

        seekBar = null;
        // Stopping also collapses the refresh spinner and clears any deferred spinner request.
        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no primary colour, so the bar keeps its background; the text colour is applied
        // in either case.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout microbar = (LinearLayout) findViewById(R.id.music_controls);
            if (microbar != null) {
                microbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ************************************************************
    private void applyThemeColor(int activeColor) {
        // With activeColor -1, the tint is read as the text colour of the toolbar theme, and the
        // previous activeTint stays if that attribute does not resolve. inactiveTint then becomes
        // the theme's secondary colour derived from activeTint, or activeTint itself without a
        // theme.
        if (activeColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeRes));
                activeTint = color;
            }
        } else {
            activeTint = activeColor;
        }
        inactiveTint = activeTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, themeRes), activeTint);
        }

        View view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView)view).setTextColor(activeTint);
        }

        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView)view).setTextColor(activeTint);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView)view).setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView)view).setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView)view).setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView)view).setTextColor(activeTint);
        }
    }
    // ************************************************************
    private String getSoundTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to the label used in setAsSound's error toasts.
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }
    // ************************************************************
    private String statusText;

    private void setTrackTitle(String text) {
        statusText = text;
        // The view is looked up lazily; onStop and playTrack null it so that a fresh layout is
        // found.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    // ************************************************************
    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }
    // ************************************************************
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
    // ************************************************************
    private boolean canWriteSettings() {
        // From API 23, write access to system settings is a special permission queried with
        // Settings.System.canWrite; earlier versions are treated as always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    // ************************************************************
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    // ************************************************************
    private void requestWriteSettings(int mode, int track) {
        // The mode and row are stored before the dialog so onActivityResult can resume with them.
        // OK opens the system write-settings screen for this package with request code 50, while
        // cancel, the negative button or any other button drop them.
        pendingRequestCode = mode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev847049.app961748"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // ************************************************************
    private void requestSaveAs(int mode, int track) {
        // The request is parked in the pending fields first. Without storage permission it asks
        // for it, after a rationale dialog when the platform suggests one, using mode as the
        // request code so onRequestPermissionsResult maps back. For example, mode 2 for row 5 with
        // permission already granted calls setAsSound(5, TYPE_NOTIFICATION) directly.
        pendingRequestCode = mode;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio523546.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
            return;
        }
        // Any mode other than 1 to 3 does nothing, and the pending pair is cleared once the call
        // is made.
        switch (mode) {
            case 1: // ringtone
                setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // notification sound
                setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm sound
                setAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    // ************************************************************
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    // ************************************************************
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored, or 0 when none is, for example while the list is
        // empty.
        int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        currentIndex = currentIndex == RecyclerView.NO_POSITION ? 0 : currentIndex;

        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putInt(BUNDLE_LAST_POS, currentIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PLAYLIST_INDEX, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are persisted before the method
                // returns.
                editor.commit();
            }
        }
    }
    // ************************************************************
    void showTrackInfo(AudioItem item, TrackInfo result) {
        final AudioItem itemRef = item;
        final TrackInfo infoRef = result;
        // The task and pending item are released first, so a save taken before the posted runnable
        // runs does not restart the fetch. The dialog work itself happens on the handler's thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                AudioItem item = itemRef;
                TrackInfo result = infoRef;

                @Override
                public void run() {
                    // Removes progress dialog 3 before dialog 2 is shown.
                    removeDialog(3);
                    String NL = System.getProperty("line.separator");
                    String describeContents;
                    String shoutcast;
                    // The empty result is recognised by reference to TrackInfo.empty(). In that
                    // case only the item title is shown and the shoutcast section stays empty.
                    if (result == null || result == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // A result description is appended under the title after two line
                        // separators; for example, "Song" and "Live set" give "Song", a blank
                        // line, then "Live set".
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + NL + NL + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The shoutcast section lists, one per line, the online or offline status
                        // (a non-zero streamStatus means online), current and unique listeners,
                        // peak, maximum and bitrate.
                        describeContents = getString((result.streamStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + NL;
                        describeContents += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + NL;
                        describeContents += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + NL;
                        describeContents += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + NL;
                        describeContents += getString(R.string.metadata_bitrate,
                                result.bitrate);
                        shoutcast = describeContents;
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    // ************************************************************
    private void refreshList() {
        if (listView == null) return;
        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps the same adapter instance.
        if (listView.getAdapter() == null) {
            listView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio523546));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by savePlaylistState, or to 0 when none was saved.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int lastIndex = settings.getInt(BUNDLE_LAST_POS, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, so
        // audio already playing or paused on this list is not interrupted. For example, a service
        // paused on this playlist consumes the request without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist active = audioService.getPlaylist();
                boolean activeSame = playlist.isSamePlaylist(active);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !activeSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (!autoPlayPending) return;
                Playlist active = audioService.getPlaylist();
                boolean activeSame = playlist.isSamePlaylist(active);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !activeSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    // ************************************************************
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Reconciles a freshly loaded playlist with the service. If the service holds a playlist
        // that neither matches this one nor isSamePlaylist the new one, the method returns without
        // touching the service, so that playback continues. Otherwise the current track is located
        // in the new list and the service is switched over.
        if (audioService != null && newPlaylist != null) {
            Playlist active = audioService.getPlaylist();
            if (active != null) {
                Playlist.checkState();
                // In both receiver calls the playlist field has already been set to newPlaylist,
                // so this compares the service's list with the new one, and a match skips
                // repositioning.
                if (!active.matches(playlist)) {
                    if (!active.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // reposition to the track reported by the service
                    int trackIndex = active.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            (!AudioItem.areSame(active.getItem(trackIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list also inherits the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service had no playlist at all; a fresh service then
            // gets this list with a start index of 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    // ************************************************************
    private void playTrack(int sel) {
        AudioItem audioItem;
        PlaylistAdapter adapter;

        if (playlist != null) {
            // The list's index is set before the adapter lookup, so it moves even when the row
            // yields no item and nothing is played.
            playlist.setCurrentIndex(sel);
        }

        adapter = (PlaylistAdapter) listView.getAdapter();
        // The item comes from the adapter, not the playlist, so a screen without an adapter plays
        // nothing.
        audioItem = (adapter != null) ? (AudioItem) adapter.getItem(sel) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            // The service always receives this screen's playlist, without auto-play, before the
            // PLAY intent that carries the row as TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", sel);
            startService(intent);
            // Dropping the title view makes the next setTrackTitle look it up again. If the
            // connection is not up yet, the same play intent is used to bind; otherwise the
            // controls refresh immediately.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    // ************************************************************
    private void savePlaylist() {
        // saving in background service
        Intent giPlaylistSave = new Intent("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.action.SAVE",
                null, this, Audio523546_PlaylistManager.class);
        // The playlist travels through Audio523546_PlaylistManager.setCurrentPlaylist rather than
        // as an extra, and it is set before the SAVE intent is started.
        giPlaylistSave.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523546_playlist.json");
        Audio523546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(giPlaylistSave);
    }
    // ************************************************************
    private void expandPlaylist() {
        Intent giPlaylistLoad = new Intent("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio523546_PlaylistManager.class);
        // The manager receives a playlist built without tracks but with this screen's folder,
        // modes and id, plus the resource ids of the track arrays. The spinner stays up until
        // PLAYLIST_EXPANDED or an expanding error arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio523546/playlist_961748_847049_523546";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio523546_PlaylistManager.setCurrentPlaylist(builder.build());
        giPlaylistLoad.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523546_track_files);
        giPlaylistLoad.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523546_track_titles);
        giPlaylistLoad.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523546_track_descriptions);
        giPlaylistLoad.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523546_track_types);
        giPlaylistLoad.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523546_playlist.json");
        // will trigger a save when done
        giPlaylistLoad.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(giPlaylistLoad);
        showRefreshing();
    }

    // ************************************************************
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev847049.app961748.Audio523546.PlaylistManager.action.LOAD",
                null, this, Audio523546_PlaylistManager.class);
        // maxAge is passed unchanged as MAX_AGE_MILLISECS, together with the same file name that
        // savePlaylist writes.
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523546_playlist.json");
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    // ************************************************************
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored name defaults to SEQUENTIAL and is parsed with valueOf, which throws on
            // an unknown name. The fallbacks to the playlist, the service and finally SEQUENTIAL
            // apply only when no mode was read.
            String mode = settings.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    // ************************************************************
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The same lookup as for shuffle, defaulting to OFF.
            String mode = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    // ************************************************************
    private SharedPreferences getPrefs() {
        // A file opened by name, so any screen of the app using this name sees the same modes,
        // unlike the getPreferences file that holds the scroll row and playback state.
        return getSharedPreferences("com.mivorio.dev847049.app961748.AudioActivity",
                MODE_PRIVATE);
    }
    // ************************************************************
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the screen's playlist, the indicator and the preferences,
        // in that order. The toast appears only for a non-empty message, which the options menu
        // never passes.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();

        SharedPreferences.Editor editor;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    // ************************************************************
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles the screen's list. The service's list is reshuffled only
        // when no local list exists or hasSameOrder reports a different order, and its mode is
        // updated either way.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !activePlaylist.hasSameOrder(playlist))) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();

        SharedPreferences.Editor editor;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            Drawable drawable;
            int color;
            // OFF and any unlisted mode show the plain repeat icon in the inactive tint. ONE_TRACK
            // shows the repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the
            // active tint.
            switch (mode) {
                default:
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);
                    color = inactiveTint;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(drawable);
                    color = activeTint;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    color = activeTint;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Drawable drawable;
            int color;
            // Switching shuffle on only recolours the button and keeps its current drawable;
            // SEQUENTIAL and unlisted modes reset the drawable and use the inactive tint.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    color = inactiveTint;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeTint;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private void stopBlinking() {
        // Nothing happens until the time view has been looked up. Otherwise the timer stops and
        // the label is forced visible, whatever phase the blink was in.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True whenever the bound service holds a playlist that isSamePlaylist this one, even while paused
     * or stopped. It does not mean audio is playing. Most control updates and all service
     * broadcast handling are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean flag = (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return flag;
    }
    // ************************************************************
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only when audio is playing and the service holds this playlist;
        // for example, another screen's list that is playing still leaves play visible here.
        boolean showingPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // ************************************************************
    private void showRefreshing() {
        // Without the menu item, the request is remembered in progressWhenReady for
        // onCreateOptionsMenu; with it, the action view is expanded and the flag is cleared.
        progressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
    // ************************************************************
    private boolean isNewBadHtml(String url) {
        // A null url counts as not new, so a live item with no uri gets empty info without a
        // fetch.
        boolean contentIsNew = (url != null) && !url.equals(lastBadHtml);

        return contentIsNew;
    }
    // ************************************************************
    private void setAsSound(int sel, final int ringtoneType) {
        // Setting a sound requires mounted external storage, a valid non-live row and, for
        // ringtones only, telephony; each failure shows a toast. The item, the playlist folder and
        // the type then go to SetRingtoneService.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(sel) ? playlist.getItem(sel) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (hasTelephony() ||
                    ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }
    // ************************************************************
    private void setupProgressBar() {
        // When the service is missing or plays another list, the controls are reset: a disabled
        // bar, 0:00 times, the no_track title, no blinking and a redrawn list.
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            int maxValue;
            int position;
            String message;
            // The title is replaced only when it is missing or is the placeholder, and either time
            // shows 0:00 for a value of -1. The position updater is started only while playing.
            if (audioService.hasTrack()) {
                maxValue = audioService.getDuration();
                // The seek range is the track duration. getPosition uses the same scale,
                // since both feed setProgress and TimeFormatter.
                seekBar.setMax(maxValue);

                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getPosition();
                message = "";
                if (position != -1) {
                    seekBar.setProgress(position);
                    message = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    message = "0:00";
                }
                setCurrentTime(message);
                position = audioService.getDuration();
                message = "";
                if (position != -1) {
                    message = TimeFormatter.format(position);
                } else {
                    message = "0:00";
                }
                setTotalTime(message);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Drags by the user seek the service only while
            // it holds this playlist, but the time label follows the thumb whenever a service
            // exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBarRef, int progressValue,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progressValue);
                        }
                        setCurrentTime(TimeFormatter.format(progressValue));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

            });

            // Button visibility follows the service's current playing flag.
            updatePlayButtons(audioService.isPlaying());
        }
    }
    // ************************************************************
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls it; without one, the whole
        // control refresh is skipped.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            setupProgressBar();
        }
    }
}
