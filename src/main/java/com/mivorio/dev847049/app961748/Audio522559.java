/*
 * Runs an Android screen that lists a playlist of audio tracks, plays them through a bound
 * playback service and keeps the seek bar, time labels, title and control buttons in step with
 * that service. The playlist is either built directly from resource arrays or requested from a
 * separate playlist manager service. That service reports back by local broadcast and passes the
 * resulting list through a static shared slot; the screen then adopts the list, hands it to the
 * playback service and saves it. onStart binds the playback service and registers the receivers,
 * and onStop saves, unbinds and unregisters them, so broadcasts only reach the screen while it is
 * started. The playlist field, the bound services and several pending flags (auto-play, permission
 * requests, track-info fetches) are shared by the receivers, service connections and UI callbacks.
 * Row context menus are routed by menu group to ringtone setting, sharing, track info, download
 * control and playback commands.
 */
package com.mivorio.dev847049.app961748;

import android.Manifest;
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

/**
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener; refreshList passes this activity to the adapter in those roles.
 */
public class Audio522559 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives playback broadcasts while registered between onStart and onStop.
     * LocalBroadcastManager delivers them on the main thread, so the handler can touch views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about a playlist other than this screen's are ignored, so another
            // screen's playback never changes these controls; this also covers the case where the
            // service is not bound yet.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the name of a PlaybackState constant, because it goes
                // straight into valueOf below.
                String s = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.STATE");
                intent.getIntExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so a malformed broadcast aborts
                // the handler.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // Refreshes the whole player area first, which also sets the seek bar range
                    // and starts the once-a-second position updater, then shows the pause button
                    // and makes the time label steady.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    // A paused track makes the current-time label blink; the blink is stopped
                    // again by the Playing, Stopped and Preparing states.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlink != null)
                            progressBlink.start();
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here before
                        // being reset to 0.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // The title is cleared only when it is not already the "no track"
                        // placeholder, so the placeholder stays visible after a stop instead of
                        // turning blank.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While a track prepares, the service's now-playing text is shown at once, the
                    // pause button is shown ahead of playback and the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all list rows so each row's playback indicator
                // matches the new state; recyclerView is set in onCreate and is not null-checked
                // here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar's range, which
                // updatePlaybackUi takes from getDuration; a missing extra means 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev847049.app961748.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the placeholder. A title that arrives while the
                // service is stopped and a real title is showing clears the title instead; for
                // example, with "Song A" shown and the service stopped, a new text "Song B" leaves
                // the label blank.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if (!"com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED".equals(action) &&
                "com.mivorio.dev847049.app961748.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this body; TRACK_CHANGED broadcasts are received
                // but match no branch. A missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from the playlist manager service. The playlist itself is not in the intent;
     * it is read from the manager's static shared slot, which expandPlaylist and savePlaylist also
     * write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // LOADED is sent after a saved playlist file was read back.
            if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useNewPlaylist = true;

                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                    useNewPlaylist = false;

                // The user's saved repeat and shuffle choices are read first and then written over
                // whatever modes the loaded list came with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null when the manager has nothing in the slot; in that case the broadcast
                // changes nothing.
                Playlist newPlaylist = Audio522559_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode =
                        repeatMode;
                    playlist.shuffleMode =
                        shuffleMode;

                    // mergeServicePlaylist also hands the new list to a bound service, keeping its
                    // current track where it can.
                    mergeServicePlaylist(playlist);

                    // Rebinds the adapter, scrolls to the saved row and may start a pending
                    // auto-play.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back through the manager so the file reflects the
                    // applied modes; the EXPANDED branch skips this because the expand request
                    // already asks the manager to save.
                    savePlaylist();

                    // audioService cannot be null here, since a null service makes useNewPlaylist
                    // false.
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Restores the paused blink, which the new UI state would otherwise lose.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlink != null)
                            progressBlink.start();
                    }
                }
            }
            else if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a saved list, the list is rebuilt by expanding
                // the resource arrays; that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, without the save and without the playback UI
                // refresh.
                boolean useNewPlaylist = true;

                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                    useNewPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio522559_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode =
                        repeatMode;
                    playlist.shuffleMode =
                        shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not a playlist was found.
                stopRefreshSpinning();
            }
            else if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws on any
                // other value.
                String playlistStatus =
                    intent.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus expansionStatus = PlaylistStatus.valueOf(playlistStatus);

                    switch (expansionStatus) {
                        // Only an expansion error needs UI work, because only expandPlaylist
                        // starts the refresh spinner.
                        case ERROR_EXPANDING:
                            stopRefreshSpinning();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and with live playback
     * state, off the main thread. doInBackground returns a Boolean that is true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it
         * without a null check.
         */
        Audio522559 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] parms) {
            // Fields of the activity are read from the background thread while the main thread may
            // replace them.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and download permission are sampled once per run, not per
                // item.
                boolean cacheExists = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // True when the service is playing this screen's playlist. Otherwise
                    // currentItem is the empty item, so no row counts as current.
                    boolean itemIsActive =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem =
                        itemIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks for cancellation before each item, so cancelling the task in
                    // onStop ends the scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        String filename = playlistItem.uri;
                        // Identifies the row the service is currently on.
                        boolean isCurrentItem = playlistItem.isSameItem(currentItem);

                        // Only items the cache service knows as downloaded have their file and
                        // flag checked.
                        if (activity.audioCacheService.isDownloaded(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            // A record flagged as cached whose file is gone, or whose storage is
                            // unavailable, loses the flag.
                            if (cacheItem.cached) {
                                if (!(cacheExists && activity.hasCachedFile(cacheItem.path))) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the flag either gains the flag (file
                                // present) or is reset to NONE (file missing); both count as a
                                // change.
                                if (cacheExists && activity.hasCachedFile(cacheItem.path))
                                    activity.audioCacheService.setItemFlag(filename, true);
                                else
                                    activity.audioCacheService.setItemStatus(filename,
                                        CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items that can be cached are handed to the download queue
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.source.isLive())
                                    activity.audioCacheService.enqueueDownload(playlistItem.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!itemIsActive || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is marked STOPPED, which
                                // clears stale indicators after the track changes.
                                activity.audioCacheService.setItemStatus(filename,
                                    CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Only the current item of the active playlist gets its live status set
                        // below, whether or not it was downloaded.
                        if (!itemIsActive || !isCurrentItem)
                            continue;

                        // Playing maps to STREAMING or PLAYING depending on the service's source,
                        // and paused maps to PAUSED. Any other service state leaves the record as
                        // it is.
                        if (activity.audioService.isPlaying()) {
                            boolean streaming =
                                activity.audioService.isStreaming();
                            if (streaming)
                                activity.audioCacheService.setItemStatus(filename,
                                    CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setItemStatus(filename,
                                    CacheItem.CacheState.PLAYING);
                            updated = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(filename,
                                CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
                else {
                    // The same file and flag reconciliation as above, without any playback status
                    // changes.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        String filename = playlistItem.uri;

                        if (activity.audioCacheService.isDownloaded(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            // A cached item with its file present needs no change and skips the
                            // update mark.
                            if (cacheItem.cached) {
                                if (cacheExists && activity.hasCachedFile(cacheItem.path))
                                    continue;
                                activity.audioCacheService.setItemFlag(filename, false);
                            }
                            else {
                                // Only DOWNLOADED records without the flag are examined; other
                                // states are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheExists && activity.hasCachedFile(cacheItem.path))
                                    activity.audioCacheService.setItemFlag(filename, true);
                                else
                                    activity.audioCacheService.setItemStatus(filename,
                                        CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean because the task is declared with raw types.
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches the Boolean that doInBackground returns.
            Boolean updated = (Boolean) result;
            // The list is redrawn only if at least one record changed and the task was not
            // cancelled.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created in onCreate; many methods call recyclerView.getAdapter() without a null check and so
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaylistState to read the first fully visible row and by the menu to scroll
     * to the current track.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * One instance shared by all instances of this screen; used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper =
        new MivorioActivity.ParentChecker();
    /**
     * The refresh entry of the options menu; null until onCreateOptionsMenu runs, or when the menu
     * has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item exists. onCreateOptionsMenu
     * honours it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a list that the playlist manager must expand,
     * rather than one built directly.
     */
    private boolean playlistExpandable;
    /**
     * This screen's list. It may be replaced by the service's own instance when both describe the
     * same playlist, so the two can share one object.
     */
    private Playlist playlist;
    /**
     * autoPlayPending is true on a fresh launch not started from a notification. It is consumed by
     * whichever of onServiceConnected or refreshList first has both a playlist and a service.
     */
    private boolean autoPlayPending, paused;
    /**
     * -1 means the app name resource has not been resolved; onCreate fills it once.
     */
    int appNameResId = -1;
    /**
     * Remember which ringtone type (1 ringtone, 2 notification, 3 alarm) and which row a
     * permission flow is for, across the settings screen and the permission dialog; -1 means no
     * request is pending.
     */
    private int pendingPermissionRequest = -1, pendingPermissionItem = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * activeColor tints enabled controls; inactiveColor tints the shuffle and repeat icons when
     * those modes are off. Both are set by applyThemeColors.
     */
    private int activeColor = ThemeUtils.DEFAULT_TEXT_COLOR, inactiveColor = ThemeUtils.DEFAULT_TEXT_COLOR;

    /**
     * playerServiceBound is set once the connection arrives. playerBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the connection arrives; onStop
     * unbinds if either is set.
     */
    private boolean playerServiceBound = false;
    private boolean playerBindRequested = false;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use is guarded by a null check.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects; while it is null, downloads and deletes are sent as
     * service start commands instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Flags that decide which entries the row context menu offers and whether the share action
     * appears in the options menu.
     */
    private boolean
        ringtoneMenuEnabled = true, notificationMenuEnabled = true,
        alarmMenuEnabled = true, shareMenuEnabled = true, showShareOption = true;

    /**
     * Content view of the track-info dialog (id 2), inflated when that dialog is first created and
     * filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; saved so the dialog can be restored after
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * Receivers are created and registered in onStart and set back to null in onStop, so each is
     * registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Texts shown by the track-info dialog; they are saved and restored with the instance state so
     * a recreated dialog shows the same values.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast,
        trackDescription;
    /**
     * Vertical scroll of the description in the track-info dialog; captured when state is saved
     * and reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Visibility the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Copy of whatever title text was last set, kept even if the view is missing, so it can be
     * compared and saved.
     */
    private String statusText;

    /**
     * Views cached on first lookup; seekBar and trackTitleView are cleared in onStop and
     * trackTitleView also in playTrack, so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Each tick applies blinkVisible to the current-time label and then flips it. Starting from
     * false, the first tick hides the label and the second shows it, and so on.
     */
    private BlinkTimer progressBlink = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The item whose track info is being fetched for the progress dialog (id 3); saved with the
     * instance state so the fetch can restart after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    LoadTask pendingTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager trackInfoHolder;
    /**
     * Bound to the thread that constructs the activity, the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation of the default display when the screen was created; -1 until read.
     */
    private int displayRotation = -1;
    /**
     * The live-item URI that isNewHtml compares against; a live item whose URI matches skips the
     * network fetch. Volatile because it may be written and read on different threads.
     */
    volatile String lastBadHtml;
    /**
     * Track to start automatically, taken from the launching intent's "AutoPlayTrack" extra on a
     * fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Links the playback service to this screen. On connection it gives the service this screen's
     * list or adopts the service's list, then starts any pending auto-play.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // The service instance is read from the binder's reference; it may be null, which the
            // checks below handle.
            audioService =
                (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            // Marks the bind complete; onStop uses this flag to decide whether to unbind.
            playerServiceBound = true;
            updatePlaybackUi();

            // A paused service resumes the paused blink when the screen reconnects.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlink != null)
                    progressBlink.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list without
                // starting playback.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0) {
                    audioService.
                        setPlaylist(
                            playlist);
                    audioService.startIndex =
                        0;
                    audioService.
                        setAutoPlay(
                            false);
                }
                else {
                    // When the service already plays the same playlist, the screen adopts the
                    // service's instance so its current index and order match what is playing, and
                    // rebinds the adapter to it.
                    if (playlist.isSamePlaylist(
                        servicePlaylist)) {
                        playlist =
                            servicePlaylist;
                        audioService.startIndex =
                            0;
                        audioService.
                            setAutoPlay(
                                false);

                        PlaylistAdapter playlistAdapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track takes precedence over the plain auto-play flag; both
                // are cleared once used. Without a playlist neither is consumed, so refreshList
                // can act on them later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack =
                        -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are refreshed after connecting, since the mode getters can fall back to the
            // service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            playerServiceBound = false;
        }
    };

    /**
     * Links the cache service. On connection it first switches the service to its main data file
     * and then merges in, and deletes, this screen's separate cache file; that order matters,
     * because the merge goes into whichever file is current.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile(
                "audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio522559_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            // The cached track-info holder is dropped along with the cache service.
            trackInfoHolder = null;
        }
    };

    /**
     * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service
     * is playing; once playback stops, the chain ends until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater =
        new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position =
                        audioService.getPosition();
                    // A position of -1 means the service has no position yet; the label then falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(
                            position);
                        setCurrentTime(
                            TimeFormatter.format(
                                position));
                    }
                    else {
                        seekBar.setProgress(
                            position);
                        setCurrentTime(
                            "0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A colour of -1 means "derive it": the toolbar theme's text colour becomes activeColor. If
     * the theme attribute is missing, activeColor keeps its previous value. inactiveColor is a
     * secondary shade of activeColor from the same theme, or equals activeColor without a theme.
     */
    private void applyThemeColors(int playPauseButtonColor) {
        if (playPauseButtonColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                playPauseButtonColor = ThemeUtils.getTextColor(
                    ThemeUtils.loadTheme(this, toolbarTheme));
                activeColor = playPauseButtonColor;
            }
        } else
            activeColor = playPauseButtonColor;

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.loadTheme(this, toolbarTheme), activeColor);

        ImageView imageView;
        TextView textView;

        // Playback buttons, title and time labels use the active colour; the shuffle and repeat
        // indicators start with the inactive colour until updateShuffleIcon or updateRepeatIcon
        // retint them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor,
                PorterDuff.Mode.SRC_IN);

        imageView =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);

        imageView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Supplies the class names the base activity uses when resolving this screen's parent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null or empty messages are ignored. A single Toast is created lazily and then reused, so
     * each message updates that one toast instead of creating another.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private static boolean enabled = true;

    /**
     * Returns true when there is no telephony manager or the phone type is anything other than
     * PHONE_TYPE_NONE; it returns false only on devices that report no phone radio. That case
     * hides the ringtone menu entry and refuses ringtone requests.
     */
    private boolean isNotGsmDevice() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From Android 6.0 (API 23), changing system sound settings needs the special write-settings
     * grant; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    /**
     * Maps a RingtoneManager type to its display label for messages. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three handled constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " +
                        ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Runs the checks in order: external storage mounted, playlist present, index valid, item not
     * a live stream, and for the phone ringtone a device with a phone radio. If all pass, it
     * starts SetRingtoneService with the item, the playlist folder and the type; each failed check
     * shows its own long toast instead.
     */
    private void setRingtoneFromItem(int itemIndex,
                                     int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                // An index outside the playlist leaves item null and leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams cannot become ringtones. The phone ringtone is also refused on
                    // devices that report no phone radio, while notification and alarm sounds are
                    // still allowed there.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isNotGsmDevice() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the copy and registration; its outcome is broadcast to
                        // SetRingtoneReceiver.
                        Intent serviceIntent =
                            new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                            "com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                            "com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra(
                            "com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(
                        ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen. OK
     * launches it with request code 50, which onActivityResult matches to resume the flow; Cancel
     * or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(
        final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen needs a package URI naming this app.
                            settingsIntent.setData(Uri.parse(
                                "package:com.mivorio.dev847049.app961748"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Continues a ringtone request once settings access is granted. Storage permission missing
     * with a rationale due: a confirm dialog, then the request. Missing without rationale: an
     * immediate request. Already granted: the sound is set right away and the pending state
     * cleared. The permission request code equals the type (1 to 3) so onRequestPermissionsResult
     * can map it back.
     */
    private void requestFilePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without asking not to be asked
            // again; the app explains the need first in that case.
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type doubles as the request code.
                                    ActivityCompat.requestPermissions(
                                        Audio522559.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 1 sets the phone ringtone, 2 the notification sound and 3 the alarm sound;
            // other values do nothing.
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
        .create();
        alertDialog.show();
    }

    /**
     * Asks the playlist manager to read the saved playlist file. maxAge is in milliseconds, and
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent =
            new Intent("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.LOAD", null,
                this, Audio522559_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME",
            "Audio522559_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index in the activity's private preferences. refreshList reads
     * listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen is
                    // paused or the menu refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * is the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved cache file
     * exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Points the service at the reloaded playlist, keeping its current track where possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new list, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();

            if (oldServicePlaylist != null) {
                Playlist.checkState();

                // When the service's list no longer matches this screen's current list, the new
                // list is accepted only if it is the same playlist as the service's; otherwise the
                // service keeps playing its own list untouched.
                if (!oldServicePlaylist.matches(playlist)) {
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Starts from the old list's current index. If that index is -1 or no longer
                    // points at the service's current item, the item is looked up in the new list
                    // by identity and then by URI. Example: the service plays item 4 of the old
                    // list and the reload inserted one track before it, so indexOf returns 5 and
                    // playback position stays on the same track.
                    int index =
                        oldServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }

                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(
                            index);
                }
                // The new list inherits the live playback state so saved state and UI show what
                // the service is actually doing.
                newPlaylist.playbackState =
                    audioService.getPlaybackState();
            }

            // The service always receives the new list here, including when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Rebuilds the player area from the service. The seek bar is looked up fresh each call because
     * onStop clears it. When the service plays this playlist the controls are enabled and filled
     * from it; otherwise everything is reset to an idle "no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values and the
                    // POSITION_CHANGED extra share its units.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text is set, or the placeholder is showing, so an error message or other
                    // text already shown is kept.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position =
                        audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(
                            position);
                        setCurrentTime(
                            TimeFormatter.format(
                                position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime(
                            "0:00");
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                        TimeFormatter.format(duration) : "0:00");

                    // The once-a-second updater is started only while playing; a paused track
                    // keeps a static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress(
                        0);

                // The listener is attached again on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            // Only user drags seek; progress set by the code also fires this
                            // callback and must not seek.
                            if (fromUser && audioService != null) {
                                // Seeking goes to the service only while it plays this playlist,
                                // but the time label follows the drag either way.
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disabled controls, zeroed times, the placeholder title and a steady time label;
                // the list is redrawn so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stopping the blink can leave the label hidden mid-cycle, so it is made visible again;
     * nothing happens until the label has been looked up once.
     */
    private void stopProgressBlink() {
        if (progressBlink != null &&
            currentTimeView != null) {
            progressBlink.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Time and title setters look their view up lazily and do nothing if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // Stored even if the view is missing, so comparisons and saved state still see the latest
        // title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Repeat and shuffle choices live in this named preferences file, apart from the
     * activity-private preferences that hold the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev847049.app961748.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw. The fallback to the playlist, then the service, then OFF
     * applies only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String playlistMode = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service, then to the local list, updates the icon, persists the
     * choice and finally shows the feedback toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(
                repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE",
                    repeatMode.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shuffling is applied to the local list first, so its new order can be compared with the
     * service's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode ==
                Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE reshuffles on each call; switching to SEQUENTIAL only changes
                // the mode field here.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode ==
                Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or its order
                // differs from the freshly shuffled local one, so a list whose order already
                // matches it is not shuffled a second time.
                if (playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE",
                    shuffleMode.name());
                edit.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain icon in the inactive colour; SHUFFLE keeps
     * the current icon and tints it with the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the repeat icon in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this tint, so the icon ends up in
                    // the active colour.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    imageView.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is running and it
     * is this screen's playlist; otherwise play shows, even if another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Builds the row context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions or a missing playlist produce an empty menu.
        if (playlist == null ||
            !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 (track info) is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The phone ringtone entry also needs a device that reports a phone radio.
        if (ringtoneMenuEnabled && isNotGsmDevice())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Marks the row as current, hands the whole playlist to the service and starts playback of
     * that index through a service command. If the service is not bound yet, the play intent is
     * also used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Playback needs both an item from the adapter at that position and a bound service;
        // without either only the local current index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null)
            selectedItem = (AudioItem) adapter.getItem(position);

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The service supplies its own play action and class, so the command reaches the
            // service instance in use.
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes the next title update look it up again.
            trackTitleView = null;

            // The bind flag is set before binding so onStart does not request a second bind.
            if (!playerServiceBound) {
                playerBindRequested = true;
                    bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions (no valid row) are ignored.
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the "listening to" text. Title "T" with album "A", artist "B" and year "Y" gives "T
     * (A, B, Y)". With artist and year only it gives "T (B, Y)", and with year only "T (Y)".
     * Remote items get their URI appended after a space. Without a title the URI alone is used;
     * with neither, an empty string is returned, so callers fall back to the app name.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                message = title;
            }
            else {
                String data = item.uri;
                if (data != null &&
                    data.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The composed text is wrapped in the "listening to" string resource; an empty result
        // stays empty so callers can substitute the app name.
        if (message.length() > 0)
            message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Dispatches a context-menu choice by group id; the item id is the row position. An item id of
     * -1 and unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean sendAnalytics = false;
        int groupId = item.getGroupId(),
            itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings grant
            // is checked first, and storage permission follows in requestFilePermission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares a text description of the row; an item without title or URI falls back to the
            // app name so the shared text is never empty.
            case 4:
                if (shareMenuEnabled) {
                    String message = null;
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            message = describeItem(selectedItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the row as the pending item and opens the progress dialog; onPrepareDialog
            // for id 3 starts the actual info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        boolean isLive = selectedItem.source.isLive();

                        pendingItem = selectedItem;

                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live row and plays it once the download finishes. The
            // cache service fires the wrapped play intent on completion.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                        !selectedItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code; two PendingIntents with
                        // equal intents and the same request code would otherwise resolve to one
                        // shared instance.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // The play command carries the row index, player type, playlist id, the
                        // manager's action prefix, the title if any, and a PendingIntent that
                        // reloads the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio522559_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TITLE", title);

                        Intent loadIntent = Audio522559_PlaylistManager.createLoadIntent(this,
                            "Audio522559_playlist.json");
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Uses the bound cache service when available; otherwise the same
                            // request goes out as a DOWNLOAD start command with auto-play enabled.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI",
                                    selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(downloadIntent);
                            }
                            sendAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing; cacheable, non-live rows only.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                        !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI",
                                selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancels the row's download; this needs the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemId);
                sendAnalytics = true;
                break;
            // Pause and stop (groups 16 and 17) act only on the current row of the playlist the
            // service is playing, so a menu opened on another row does nothing.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets a row's playback position to the start. For the current row of the active
            // playlist the service also seeks to 0; otherwise only the stored position in the
            // cache service is reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a stored position actually changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE start command when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI",
                                selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (sendAnalytics) {
            String eventName = getEventName();
            String activityTitle =
                getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. Without the grant, the pending request is
        // dropped; with it, the storage-permission step continues with the recorded type and row.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            } else if (pendingPermissionRequest != -1 &&
                pendingPermissionItem != -1) {
                requestFilePermission(pendingPermissionRequest, pendingPermissionItem);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
            super.onBackPressed();
        
    }

    /**
     * Handles the control buttons. Play, pause and stop need a bound service, while previous and
     * next fall back to moving the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        boolean sendAnalytics = false;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service receives this screen's list before the play command, so pressing
                    // play always switches playback to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // The list's current index is played, or index 0 when there is no playlist.
                    int trackIndex = -1;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    sendAnalytics = true;
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);

                    sendAnalytics = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);

                    sendAnalytics = false;
                }
                break;
            case R.id.prev:
                // While the service plays this list, previous and next are sent as service
                // commands; otherwise only the local current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent pauseIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent pauseIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String feedback = null;
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an
                // unknown mode sets nothing.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        feedback = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        feedback = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        feedback = getString(R.string.repeat_is_off);
                        break;
                    default:
                        repeatMode = null;
                        break;
                }
                if (repeatMode != null)
                    setRepeatMode(repeatMode, feedback);
                break;
        }

        if (sendAnalytics) {
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base activity runs first; it calls setContentView() so the views looked up below
        // exist.
        super.onCreate(savedInstanceState);

        // Needed by onStart to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522559_activity_title);

        // The music controls are inflated from a stub. An inflated id of -1 (View.NO_ID) lets the
        // inflated view keep the id from its own layout.
        ViewStub controlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View view = controlsStub.inflate();
            if (view == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Play and pause buttons are cached here; the other buttons only need this activity as
        // their click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton controlButton;
        controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null)
            controlButton.setOnClickListener(this);
        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null)
            controlButton.setOnClickListener(this);
        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null)
            controlButton.setOnClickListener(this);
        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list view itself, so layout passes can be skipped.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        boolean trackInfoPending = false;
        Intent intent = null;

        // After recreation, the track-info dialog state, title text and menu flags are restored. A
        // saved pending item means an info fetch was under way and must be redone.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending makes the playlist load below ignore the cached file age, as shown
            // by the existing comment.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        boolean startedByNotification = false;
        if (intent != null) {
            // The auto-play track is taken only on a fresh start, so a rotation does not start the
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedByNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A notification launch implies playback is already under way, so it does not auto-play
        // the first track.
        autoPlayPending = (savedInstanceState == null && !startedByNotification);

        // Unless the manager is already loading or expanding, an expandable list is loaded from
        // its file, and a plain one is built straight from the resource arrays. The load uses a
        // maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while track info is
        // showing or being fetched.
        if (!Audio522559_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio522559_track_types,
                    R.array.Audio522559_track_files);
            // An expandable list is loaded from its saved file and expanded if that fails; the
            // refresh menu entry is kept for it.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                    (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);

            } else {
                // A plain list is built in place from the four resource arrays, tagged with this
                // class name as its id and the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio522559/playlist_961748_847049_522559";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.addTracks(this,
                        R.array.Audio522559_track_files,
                        R.array.Audio522559_track_titles,
                        R.array.Audio522559_track_descriptions,
                        R.array.Audio522559_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, the screen waits for its broadcast. On a fresh start the
            // flags are computed here; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio522559_track_types,
                        R.array.Audio522559_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps the refresh spinner running across recreation.
            if (Audio522559_PlaylistManager.isExpanding(this))
                setRefreshSpinning();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded; -1 stays if no display is returned.
        Display display = ((WindowManager)
            getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        int playPauseButtonColor = -1;

        // -1 asks applyThemeColors to derive the colour from the toolbar theme.
        applyThemeColors(playPauseButtonColor);
    }

    /**
     * Creates managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown
     * while info is fetched. Each is created once per id until removeDialog, and onPrepareDialog
     * fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog in either way clears the flag so it is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown as a toolbar icon, or removed when sharing is off.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh entry is kept only when needed, and a spinner request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                setRefreshSpinning();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's menu builder finishes the menu with this screen's inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

        /**
         * Expanding the refresh item's action view shows the spinner. Without the item yet, the
         * request is remembered for onCreateOptionsMenu.
         */
        private void setRefreshSpinning() {
            if (refreshMenuItem != null) {
                MenuItemCompat.expandActionView(refreshMenuItem);
                startProgressWhenReady = false;
            }
            else
                startProgressWhenReady = true;
        }

        private void stopRefreshSpinning() {
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Cleared in both cases, so a spinner requested before the menu existed is not started
            // later.
            startProgressWhenReady = false;
        }

    @Override
    public void onDelayedAdLoad() {
        // The banner is shown again once the delayed ad load completes.
        super.onDelayedAdLoad();
        AdManager.showBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its result is not delivered to a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The blink timer is stopped so it no longer touches the label.
        progressBlink.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu: refresh re-expands the playlist, other entries jump to the current
     * track, stop, set modes or share. Handled entries return true; the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        boolean sendAnalytics = false;

        Playlist.RepeatMode repeatMode;
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before refreshing, so refreshList can restore it
                // when the expanded list arrives.
                savePlaylistState();

                expandPlaylist();

                sendAnalytics = true;
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index, which only makes sense while the service
                // plays this list and has a track.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Builds the share text from the service's now-playing text (unless it is the
            // placeholder), plus the URI for remote items. Without a playing track it uses
            // describeItem on the list's current item, and falls back to the app name.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentItem.uri;
                    }
                } else {
                    if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                        shareMessage = describeItem(playlist.getCurrentItem());
                    }
                }
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);

                handled = true;
                break;
        }

        if (handled) {
            if (sendAnalytics) {
                String eventName = getEventName();
                String activityTitle =
                    getActivityTitleForAnalytics();
            }
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll row and current track even if the process is later stopped.
        savePlaylistState();
        paused = false;
    }

    /**
     * Fills a managed dialog just before it shows. Id 2 copies the stored track texts into the
     * info view, hiding each section whose text is empty. Id 3 starts the info fetch that matches
     * the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTV = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                    if (titleTV != null) {
                        // A missing title shows a "no title" string instead of an empty field.
                        titleTV.setText((trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTV = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text only when its
                    // value is non-empty; otherwise all three are hidden.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTV != null) {
                            artistTV.setText(trackArtist);
                            artistTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTV != null)
                            artistTV.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTV = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null &&
                        trackAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTV != null) {
                            albumTV.setText(trackAlbum);
                            albumTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTV != null)
                            albumTV.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTV = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null &&
                        trackYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTV != null) {
                            yearTV.setText(trackYear);
                            yearTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTV != null)
                            yearTV.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTV = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTV != null) {
                            shoutcastTV.setText(trackShoutcast);
                            shoutcastTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTV != null)
                            shoutcastTV.setVisibility(View.GONE);
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descTV = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descTV != null) {
                            descTV.setText(trackDescription);
                            descTV.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied after layout, via post, because
                                // scrollTo before layout has no content height to scroll within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descTV != null)
                            descTV.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Without a pending item, for example after recreation without one, a failure task
                // is posted.
                if (pendingItem != null) {
                    final AudioItem selectedItem = pendingItem;
                    // A live stream is queried over the network only when its URI differs from
                    // lastBadHtml; a matching URI shows empty info straight away.
                    if (selectedItem.source.isLive()) {
                        if (isNewHtml(selectedItem.uri)) {
                            pendingItem = selectedItem;

                            // The listener receives the task's result; the task only needs the
                            // stream URI.
                            final ItemInfoTask.ResultListener listener = new Audio522559_ItemInfoListener(this, selectedItem);

                            ItemInfoTask itemInfoTask = new ItemInfoTask(listener);
                            pendingTask = itemInfoTask;
                            itemInfoTask.execute(new String[]{selectedItem.uri});
                        }
                        else
                            showTrackInfo(selectedItem, TrackInfo.empty());
                    }
                    else {

                        pendingItem = selectedItem;

                        final InfoCallback listener = new Audio522559_TrackInfoCallback(this, selectedItem);

                        // Asset items are read from the app's packaged assets. Any other non-live
                        // item is a remote file whose metadata is fetched by URI.
                        if (selectedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;

                            try {
                                String assetUri = selectedItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // A dialog restored before the playlist is loaded again uses the
                                // screen's folder.
                                String folder =
                                    playlist != null ? playlist.folder : "Audio522559/playlist_961748_847049_522559";
                                if (folder != null &&
                                    !"".equals(folder))
                                    assetUri = folder + "/" + assetUri;
                                // openFd throws IOException for a missing asset. It also fails on
                                // compressed assets, which the catch below handles in the same
                                // way.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetUri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // On failure the pending state is cleared and empty info is shown
                                // through the main handler, so the progress dialog still gives way
                                // to a result.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null)
                                    mainHandler.post(
                                        new Audio522559_ShowEmptyInfoTask(this, selectedItem));
                            }
                        } else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else {
                    if (mainHandler != null)
                        mainHandler.post(
                            new Audio522559_ShowInfoFailureTask(this));
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu =
                item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem;
                int submenuItemId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    submenuItemId =
                        R.id.shuffle_mode_off;
                else
                    submenuItemId =
                        R.id.shuffle_mode_on;

                submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem;
                int submenuItemId;

                Playlist.RepeatMode repeatMode =
                    getRepeatMode();

                // OFF is the default check mark; ONE_TRACK and ALL_TRACKS select their own
                // entries.
                submenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuItemId =
                            R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId =
                            R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed by requestFilePermission; a grant sets
     * the sound for the recorded row, and a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a later grant cannot reuse a
        // stale row.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * On returning to an expandable list, the ad is refreshed and the list is reloaded from the
     * manager's last state. EXPANDED triggers a fresh expansion; SAVED reloads the file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus load =
                Audio522559_PlaylistManager.getStatus(this);
            if (load == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else {
                if (load == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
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

        // Called during a configuration change before the activity is destroyed and recreated.
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back. The key strings must match those in onCreate exactly, or
     * the values are lost on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running fetch saves its item; onCreate treats a restored item as a fetch to redo.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.
                findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, so the restored dialog
                // opens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read each time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds the playback service once per start, using its START action; onServiceConnected
        // completes the setup.
        if (!playerServiceBound && !playerBindRequested) {
            playerBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start. The null checks stop double registration, and
        // onStop clears the fields so the next start registers them again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.ERROR");
            // The filters include the default category, so broadcasts that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever the service is doing now, in case the
        // screen was stopped during changes.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist and releases everything onStart acquired: the cache task, the service
     * bind and the three receivers. Cached views are also dropped so they are looked up again
     * after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved before the screen goes away, unless the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio522559_PlaylistManager.isSavingOrExpanding(
            this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was requested even if the connection never arrived, and resets both
        // flags so onStart binds again.
        if (playerServiceBound || playerBindRequested) {
            unbindService(playerConnection);
            playerServiceBound = false;
            playerBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Stops the spinner and clears any remembered request, so a restart does not show a stale
        // spinner.
        stopRefreshSpinning();
    }

    /**
     * Cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Shows the current playlist. The adapter is created on first use and rebound afterwards, and
     * the saved row is scrolled into view. If a service is bound, it also handles pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.
                setAdapter(
                    new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio522559));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // The saved row comes from savePlaylistState; 0 scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Example: with the service paused on this same list, nothing restarts.
                // Either way the flags are cleared; without a bound service they stay for
                // onServiceConnected.
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if (autoPlayPending) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                            playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * True for any non-null URI other than the last one recorded in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null &&
            !html.equals(lastBadHtml));
    }

    /**
     * May be called from a background callback; the state is cleared at once and all dialog work
     * is posted to the main thread.
     */
    void showTrackInfo(final AudioItem selectedItem,
                       final TrackInfo trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // gets a new one.
                    removeDialog(3);

                    String shoutcastText;
                    // Compares by reference with the shared empty TrackInfo; only real stream info
                    // produces the status text.
                    if (trackInfo != null &&
                        trackInfo != TrackInfo.empty()) {
                        String NL = System.getProperty("line.separator");
                        // A stream description is appended after a blank line. For title "T" and
                        // description "D" the dialog title reads "T", an empty line, then "D".
                        if (trackInfo.getDescription().length() > 0)
                            trackTitle = selectedItem.title +
                                NL + NL + trackInfo.getDescription();
                        else
                            trackTitle = selectedItem.title;

                        // Five lines: online when streamStatus is non-zero and offline otherwise,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastText = getString(trackInfo.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + NL +
                            getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + NL +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = selectedItem.title;
                        shoutcastText = "";
                    }

                    // Artist, album and year are not available for these items and are cleared;
                    // the description comes from the item itself.
                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = selectedItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, so onPrepareDialog for id 2 fills the
                    // view.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(
                        selectedItem.uri);
                }
            });
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent managerIntent =
            new Intent("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio522559_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio522559/playlist_961748_847049_522559";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        // A fresh list with this screen's folder, modes and id is placed in the manager's shared
        // slot before the service starts, so the manager finds it when it begins the expansion.
        Audio522559_PlaylistManager.setSharedPlaylist(builder.build());

        managerIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio522559_track_files);
        managerIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio522559_track_titles);
        managerIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio522559_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio522559_track_types);

        managerIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME",
            "Audio522559_playlist.json");
        managerIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        setRefreshSpinning();
    }

    /**
     * Places this screen's list in the manager's shared slot before asking the manager to write it
     * to the playlist file; the order matters, since the manager reads the slot.
     */
    private void savePlaylist() {
        Intent managerIntent =
            new Intent("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.SAVE", null,
                this, Audio522559_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME",
            "Audio522559_playlist.json");
        Audio522559_PlaylistManager.setSharedPlaylist(playlist);
        startService(managerIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached, using the "material"
        // key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base activity calls this to set the screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the toolbar swatch: a background other than -1 colours the music controls bar, and
     * the text colour retints the controls. A text colour of -1 makes applyThemeColors derive the
     * colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorBackground, int textPrimary) {
        if (colorBackground != -1) {
            toolbarColor = colorBackground;
            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textPrimary);
    }
}
