/*
 * Shows one playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and a set of local broadcasts. The
 * playlist is either built at once from resource arrays or, when it is expandable, requested from
 * Audio523541_PlaylistManager, whose PLAYLIST_* broadcasts swap the new list in and hand it to the
 * audio service. The fields playlist and audioService are shared by nearly every method. The
 * pending autoplay flags are consumed by whichever comes first, the service connection callback or
 * refreshPlaylistView, once both a playlist and a service exist. Shuffle and repeat modes are
 * stored in app preferences and copied onto both the local list and the service's list. onStart
 * binds the service and registers the three receivers, and onStop saves, cancels the cache pass,
 * unbinds and unregisters them.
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

public class Audio523541 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;

    /**
     * Reconciles the activity with the service on every bind. The service's playlist wins when it
     * is the same list, an empty service list receives the local one, and a different non-empty
     * service list is left playing untouched.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the binder's serviceRef. If get() yields null, the
            // null checks below skip the restart of the blink and all playlist reconciliation.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // This runs before the null check because refreshControls tests audioService itself
            // and resets the controls to their idle state when there is nothing to show.
            refreshControls();

            if (audioService != null) {
                // A paused service on this same list restarts the blinking elapsed time, so the
                // paused look survives rotation or a return to the screen.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                //If the audio service already has a playlist loaded and the local playlist isn't the same, then ignore this one
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Handing a list to the service is paired with startIndex 0 and autoplay off,
                    // so the service holds the list without starting playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        //Substitute the service playlist for the local one
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                //Check for any pending actions
                if (autoPlayTrack >= 0) {
                    // This path plays the requested row whatever the service is doing.
                    // refreshPlaylistView instead plays only when the service is stopped, or
                    // paused on another list.
                    playTrack(autoPlayTrack);

                    // Both flags are cleared, so refreshPlaylistView cannot start the same track a
                    // second time once the playlist arrives.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Indicators are redrawn from the stored preferences rather than from the service's
            // own mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy, so
            // later null checks still pass after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Runs when a cache service bind completes, and keeps the service reference that the context
     * menu download, cancel and delete cases use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Both calls run on each connect, with the shared file name passed first and this
            // activity's own file name second.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio523541_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any queued cache request, so nothing is sent to a service
            // that has gone away.
            pendingCacheRequest = null;
        }
    };

    /**
     * Background pass that lines up each playlist row's cache record with the files on disk and,
     * when a service exists, with the service's playback state. The caller must set the activity
     * field before execute, because doInBackground reads it at once. The Boolean result tells
     * onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio523541 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Set to true whenever a cache record is written, and returned as the only result of
            // the pass.
            boolean updated = false;
            // With no playlist or no cache service there is nothing to check, so the pass ends
            // with false.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
                return Boolean.valueOf(updated);
            }

            // Both policy answers are read once per pass, not once per row, so a change in the
            // middle of a pass is not seen until the next one.
            boolean hasPermission = CachePolicy.isStorageAvailable();
            boolean allowedByNetwork = CachePolicy.isDownloadAllowed();

            String path;
            AudioItem current;

            // With a service there are two jobs, file checks plus playing-state marks. Without
            // one, only the file checks in the else branch run.
            if (activity.audioService != null) {
                boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // On a different list, current is AudioItem.empty(), so isCurrent is false for
                // every row. Any row still marked PLAYING or STREAMING is then set to STOPPED.
                if (sameAsService)
                    current = activity.audioService.getCurrentItem();
                else
                    current = AudioItem.empty();

                // The size is read once. isCancelled is tested on every row, so the cancel in
                // onStop ends the pass early and returns whatever has changed so far.
                for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                    if (isCancelled())
                        return Boolean.valueOf(updated);

                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                        continue;

                    String itemId = item.uri;
                    // On a different list current is AudioItem.empty(), so this is false for every
                    // row, which is what turns stale PLAYING rows into STOPPED below.
                    boolean isCurrent = item.isSameItem(current);

                    // Only rows with a downloaded record go through the file and queue checks. The
                    // current-row marking further down runs for every row.
                    if (activity.audioCacheService.isDownloaded(itemId)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemId);

                        if (cacheItem.cached) {
                            boolean exists = false;

                            // exists stays false when storage permission is missing or the stored
                            // path is null or empty. Example: with hasPermission false, every
                            // cached row has its flag cleared and updated becomes true.
                            if (hasPermission && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                                path = activity.audioCacheService.getCachePath(cacheItem.path);
                                File file = new File(path);
                                if (file.exists())
                                    exists = true;
                            }

                            //The cached file is gone
                            if (!exists) {
                                activity.audioCacheService.setItemFlag(itemId, false);

                                updated = true;
                            }
                        } else {
                            // A record marked DOWNLOADED but not flagged as cached is settled both
                            // ways. A found file sets the flag, a missing one resets the state to
                            // NONE, and either case counts as an update.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (hasPermission && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                                    path = activity.audioCacheService.getCachePath(cacheItem.path);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(itemId, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued rows start downloading only when the network policy allows it,
                        // and never for rows that are not cacheable or are live streams.
                        if (allowedByNetwork && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isCacheable() && !item.source.isLive()) {
                                activity.audioCacheService.enqueueDownload(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            //If the audio service is acting on another playlist or another track, declare the item stopped
                            if (!sameAsService || !isCurrent) {
                                activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);

                                updated = true;
                            }
                        }
                    }

                    // The current row gets its mark from the service. Playing and streaming gives
                    // STREAMING, playing a local file gives PLAYING, paused gives PAUSED, and any
                    // other state leaves the record as it is.
                    if (sameAsService && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without a service only the file-existence checks run. Queued downloads and
                // playing marks wait for a pass that has a service.
                for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                    if (isCancelled())
                        return Boolean.valueOf(updated);

                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                        continue;

                    String uri = item.uri;

                    if (activity.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.cached) {
                            boolean exists = false;

                            if (hasPermission && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                                path = activity.audioCacheService.getCachePath(cacheItem.path);
                                File file = new File(path);
                                if (file.exists())
                                    exists = true;
                            }

                            //The cached file is gone
                            if (!exists) {
                                activity.audioCacheService.setItemFlag(uri, false);

                                updated = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (hasPermission && (activity.audioCacheService != null) && (cacheItem.path != null) && (cacheItem.path.length() > 0)) {
                                    path = activity.audioCacheService.getCachePath(cacheItem.path);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }

                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }

                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast does not fail here because doInBackground returns Boolean.valueOf on every
            // path.
            Boolean updated = (Boolean)result;
            // A cancelled pass does not touch the list. Otherwise a full adapter refresh follows
            // only when some record changed.
            if (!isCancelled()) {
                if (updated.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private View trackInfoView;

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started when
     * playback pauses and stopped by resetBlink, which leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
                textBlinkState = !textBlinkState;
            }
        }
    });
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheManager pendingCacheRequest;

    /**
     * True when the track arrays need expanding through the playlist manager instead of being
     * built directly. It drives loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is kept across recreation
     * through the saved state.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK and cancel
     * handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private String statusText;
    private boolean retainingConfig;
    /**
     * -1 marks it as unset. onCreate fills it from AppInfo.getAppNameResId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int defaultColor = -1;
    private int toolbarColor;

    /**
     * -1 in both fields means no save request is pending. They carry a ringtone, notification or
     * alarm request (types 1 to 3) and its row across the permission dialog and the write-settings
     * screen, and are reset on every outcome.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;

    /**
     * The receivers match actions with equals, so each string must be exactly the action the
     * sending service broadcasts.
     */
    private final static String STATE_CHANGED = "com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED";
    private final static String TRACK_CHANGED = "com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED";
    private final static String POSITION_CHANGED = "com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED";
    private final static String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String ERROR = "com.mivorio.dev847049.app961748.broadcast.ERROR";

    private final static String RINGTONE_SET = "com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET";
    private final static String RINGTONE_ERROR = "com.mivorio.dev847049.app961748.SetRingtoneService.ERROR";

    private final static String PLAYLIST_LOADED = "com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = "com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_SAVED = "com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String PLAYLIST_EXPANDED = "com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String PLAYLIST_ERROR = "com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.broadcast.ERROR";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private boolean textBlinkState = false;
    private Toast toast = null;

    /**
     * Set by applyColors and used as the tints for the controls and the two mode indicators.
     */
    private int primaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;
    private int secondaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;

    private static MivorioActivity.ParentChecker parentChecker;

    static {
        parentChecker = new ParentChecker();
    }

    /**
     * Track info dialog contents and scroll offset. They are written to and read back from the
     * saved instance state, so an open dialog is rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is non-null from the context menu tap until the
     * result or a failure arrives, and it is saved so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    LoadTask trackInfoTask;
    /**
     * The uri that counts as already failed. isDifferentFromLastHtml compares against it to skip a
     * second fetch for a live stream.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean autoPlayOnStart;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it plays. The runnable reposts itself through
     * the seek bar and stops rescheduling as soon as isPlaying is false. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * Row index to play once service and playlist are both ready. -1 means none is pending. It is
     * only read from the launch intent on a fresh start.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523541_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed to the shared ParentChecker as a literal.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores the saved state, reads the launch intent and starts the
     * playlist either from resources or through the playlist manager. It finally records the
     * display rotation and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523541_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps whatever id the music_controls layout gives it.
            // onToolbarSwatchReady later looks it up by R.id.music_controls.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks let buttons that are already cached be reused, and the same lazy lookup
        // is repeated in updatePlayPauseButtons.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without null checks from here on, so the audio_main layout must
        // contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a track info fetch was in progress at save time. A restored fetch or
        // open dialog stops onCreate from forcing a fresh playlist load.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is shown at once, so the title does not flash "no track" before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean notificationTap = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack. After recreation it is -1, so a rotation
            // does not replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationTap = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: launched from the notification, fromNotification is true, autoPlayOnStart is
        // false and whatever is playing carries on. Started normally without saved state, the
        // first track plays once ready.
        autoPlayOnStart = (savedInstanceState == null) && !notificationTap;

        // If the manager is already expanding, its broadcast will deliver the list, so no new load
        // or build starts here.
        if (!Audio523541_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio523541_track_types, R.array.Audio523541_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A fresh screen asks for a max age of 86400000 ms. When a track info fetch or
                // dialog is being restored, 0 is passed instead.
                boolean forceReload = !showingTrackInfo && !showingInfo;

                loadPlaylist(forceReload ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built straight from the four resource arrays, with the
                // stored modes and the class name as id, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio523541/playlist_961748_847049_523541";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Audio523541_track_files, R.array.Audio523541_track_titles, R.array.Audio523541_track_descriptions, R.array.Audio523541_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The saved flags are trusted after recreation. Only a fresh start recomputes them,
            // and the refresh spinner resumes if the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio523541_track_types, R.array.Audio523541_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio523541_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the primary color from the toolbar theme. A toolbar swatch can
        // replace it later.
        applyColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request codes are the save types from requestSaveAction, mapped to the RingtoneManager
     * types. For example, alarm is menu group 3, request code 3, setRingtone(track,
     * RingtoneManager.TYPE_ALARM), and getSetTypeLabel gives the alarm label for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A denial, or an empty result from an interrupted request, drops the request
                // without a message.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending fields are reset whatever code arrived, so a later result cannot reuse a
        // stale track.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsAction. If permission
        // was granted and a request is still pending, it moves on to the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestType != -1) && (permissionRequestTrack != -1))
                    requestSaveAction(permissionRequestType, permissionRequestTrack);
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of saving a track as a sound. It records the request, gets
     * WRITE_EXTERNAL_STORAGE (with a rationale dialog when Android asks for one) and calls
     * setRingtone straight away if it is already granted. The save type doubles as the permission
     * request code, which onRequestPermissionsResult maps back.
     */
    private void requestSaveAction(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read rather than the local type. Both hold the same
                                // value unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio523541.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Same mapping as onRequestPermissionsResult: type 3 becomes RingtoneManager.TYPE_ALARM.
            switch (type) {
                case 1: {
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // A request that finishes here leaves nothing pending for onActivityResult or
            // onRequestPermissionsResult.
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * First step for saving when the app may not change system settings. It asks the user, then
     * opens the system screen with request code 50, and onActivityResult resumes the save from the
     * stored fields.
     */
    private void requestWriteSettingsAction(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri selects which app's write-settings toggle the system
                        // screen shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev847049.app961748"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing with
     * back or outside goes to the cancel listener, which clears the request the same way.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Each onStart re-reads the player type, binds the audio service unless a binding exists or is
     * pending, and registers any receiver that onStop has removed. The null checks keep a receiver
     * from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class
            );
            startIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed. Everything else waits for
            // serviceConnection.onServiceConnected.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(STATE_CHANGED);
            serviceFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
            serviceFilter.addAction(POSITION_CHANGED);
            serviceFilter.addAction(TRACK_CHANGED);
            serviceFilter.addAction(ERROR);
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(RINGTONE_SET);
            ringtoneFilter.addAction(RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the connection arrives, audioService may still hold the instance from an earlier
        // binding, because onStop does not clear it.
        refreshControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the activity comes back, the manager's last status decides what happens. EXPANDED
        // re-expands, SAVED reloads with the same max age as onCreate, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio523541_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current track go to the activity's preferences each
        // time the activity is paused.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * The keys must match the ones onCreate reads, including the spelling of "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only captured while the dialog is open. Otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
    protected void onStop() {
        super.onStop();

        // The list is saved only while the manager is neither saving nor expanding, so a save does
        // not start on top of one in progress.
        if (playlistExpandable && !Audio523541_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling sets isCancelled, so the cache pass stops at its next row and skips the
            // adapter refresh.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, because bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // These cached views are dropped so the next refresh looks them up again. The time views
        // stay cached.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and the pending row dropped, so a late result finds nothing
        // to update.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        blinker.stop();

        if (audioService != null)
            audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause sets it
        // back to false.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no toolbar swatch was found, so the controls keep their background. The
        // secondary value still goes to applyColors, where -1 means the theme's text color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }

    /**
     * Builds the action bar. Share is pinned with its icon or removed, and refresh is kept only
     * when needRefreshAction is set. A spinner asked for before the menu existed, recorded in
     * progressWhenReady, starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any shuffle mode other than SEQUENTIAL checks "on". Repeat checks "off" unless the
        // stored mode is ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(checkedId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(checkId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = true;

        switch (itemId) {
            // The scroll position is saved first, because expanding replaces the list and
            // refreshPlaylistView scrolls back to the stored row.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                // Share text comes from the service when it has a track: the listening_to string
                // with the now playing text (skipped when it is the "no track" string), plus the
                // uri for remote items. Otherwise it comes from the local current row, and an
                // empty result falls back to the app name. Example: text "Song" on a remote item
                // with uri U gives listening_to("Song") followed by " U".
                String trackInfo = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null) {
                        if (curItem.isRemote()) {
                            if (trackInfo.length() > 0)
                                trackInfo += " ";

                            trackInfo += curItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackInfo = buildTrackDescription(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(emailIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Scrolling needs the service to hold this list and to have a track, and uses the
            // service list's current index. Otherwise a toast explains there is no current track.
            case R.id.goto_current_track: {
                if (isPlayingCurrentPlaylist() && audioService.hasTrack())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_on: {
                // handled stays false for the shuffle items, so the superclass also sees the
                // selection after the mode is applied.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }


        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created, and onPrepareDialog
                // fills it before each showing.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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

            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and forgets the row. removeDialog
                        // drops the managed instance, so the next request creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default: {
                break;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills the view from the trackInfo fields. A missing title shows the
                // track_has_no_title string. Each optional section shows its heading, line and
                // text only when its value is non-empty and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {

                    View label, sep;
                    TextView text;

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    label = trackInfoView.findViewById(R.id.artist_heading);
                    sep = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);

                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);

                        if (sep != null)
                            sep.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);

                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);

                        if (sep != null)
                            sep.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);

                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);

                        if (sep != null)
                            sep.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);

                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);

                        if (sep != null)
                            sep.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (label != null)
                            label.setVisibility(View.VISIBLE);

                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);

                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out. Scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null)
                            label.setVisibility(View.GONE);

                        if (sep != null)
                            sep.setVisibility(View.GONE);

                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // Each time the spinner is prepared, a fetch starts for pendingItem. Live streams
                // use ItemInfoTask, assets are read through a file descriptor, and other items use
                // RemoteMetadataTask. Each task gets a callback built from the activity and the
                // row.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Example: lastBadHtml equals this uri, so the empty info shows at once
                        // without a network request. A null uri also counts as not different.
                        if (!isDifferentFromLastHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo.empty());
                        } else {
                            pendingItem = item;
                            ItemInfoTask.ResultListener callback = new Audio523541_ItemInfoListener(this, item);

                            ItemInfoTask infoTask = new ItemInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback callback = new Audio523541_TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                // A null or empty folder uses the uri as is.
                                // A dialog restored before the playlist is loaded again uses
                                // the screen's folder.
                                String folder = playlist != null ? playlist.folder : "Audio523541/playlist_961748_847049_523541";
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A
                                // null or empty folder uses the uri as it is.
                                if ((folder != null) && !"".equals(folder))
                                    path = folder + "/" + path;

                                AssetFileDescriptor descriptor = getAssets().openFd(path);

                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // The open failed, so the task and pending row are cleared and the
                                // empty info is posted rather than shown inline during dialog
                                // preparation.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    final Runnable runnable = new Audio523541_ShowEmptyInfoTask(this, item);
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }

                    }
                } else {
                    // With no pending row there is nothing to fetch, so a failure runnable is
                    // posted.
                    if (handler != null) {
                        final Runnable runnable = new Audio523541_ShowInfoFailureTask(this);
                        handler.post(runnable);
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Play hands the local list to the service and starts it at the list's current row. Pause and
     * stop forward to the service. Previous and next go through the service only when it holds
     * this list, and otherwise just move the local selection. The indicators cycle the modes with
     * a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent playIntent;

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    playIntent = new Intent(audioService.getPlayAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                    );

                    // The play index is the local current row, or 0 when there is no playlist.
                    playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                    );

                    startService(playIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    playIntent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                    );

                    startService(playIntent);
                }
                break;
            }

            case R.id.prev: {
                // When the service is on another list or absent, this only moves the local
                // highlight, and the adapter is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    playIntent = new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                    );

                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }


            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    playIntent = new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                    );

                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();

                // Each tap moves one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the row position as their item id and the action as their group id.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        // handled starts true, so a case whose enable flag is off still reports the item as
        // consumed.
        boolean handled = true;

        Intent intent = null;

        switch (item.getGroupId()) {
            case 1: {
                // If the app can already write settings, it goes straight to the
                // storage-permission step. Otherwise the write-settings screen is shown first, and
                // onActivityResult continues from there.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAction(1, position);
                    } else {
                        requestWriteSettingsAction(1, position);
                    }

                    handled = true;
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAction(2, position);
                    } else {
                        requestWriteSettingsAction(2, position);
                    }

                    handled = true;
                }

                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveAction(3, position);
                    } else {
                        requestWriteSettingsAction(3, position);
                    }

                    handled = true;
                }

                break;
            }

            case 4: {
                if (shareEnabled) {
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String description = buildTrackDescription(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                    handled = true;
                }

                break;
            }

            case 6: {
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // Setting the row before showDialog lets onPrepareDialog start the fetch
                        // for it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Download, then play. A play intent for this row (index, playlist id, manager prefix,
            // optional title and a pending reload of the saved playlist) is wrapped in a
            // PendingIntent and handed to the cache service, directly or through a DOWNLOAD
            // intent. Live or non-cacheable rows fall through with nothing done.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0 a matching intent and code would return an existing
                            // PendingIntent that keeps its old extras.
                            int requestId = IdGenerator.next();
                            Playlist listPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class
                            );

                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);

                            if (listPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_ID", listPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_MANAGER_PREFIX", Audio523541_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TITLE", title);
                            }

                            Intent loadListIntent = Audio523541_PlaylistManager.createLoadIntent(this, "Audio523541_playlist.json");
                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadListIntent, 0));

                            PendingIntent retryIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (retryIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, retryIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class
                                    );

                                    cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);
                                    // AUTOPLAY true plus the retry intent asks for playback once
                                    // the file arrives. The queue-only case below passes false and
                                    // no intent.
                                    cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT", retryIntent);

                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            handled = true;
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class
                                );

                                cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }

                            handled = true;
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs a bound cache service. Unlike download and delete, there is no
                // intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        handled = true;
                    }
                }
                break;
            }

            case 17: {
                // Stop acts only on the service's current row on this same list. Any other row
                // does nothing here.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = sameAsService && playlist.isCurrentIndex(position);

                        if (sameAsService && isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);

                            handled = true;
                        }
                    }
                }
                break;
            }

            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = sameAsService && playlist.isCurrentIndex(position);

                        if (sameAsService && isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);

                            handled = true;
                        }
                    }
                }
                break;
            }

            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean doUpdate = false;

                        boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = sameAsService && playlist.isCurrentIndex(position);

                        // For the current row the service seeks to 0 and the stored value is
                        // reset. For another row only the stored value is reset, and only when a
                        // cache service is bound. The rows redraw when either happened.
                        if (sameAsService && isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(position), 0);
                            }

                            doUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getUri(position), 0);

                                doUpdate = true;
                            }
                        }

                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            handled = true;
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DELETE",
                                                     null,
                                                     getApplicationContext(),
                                                     AudioCacheService.class
                            );

                            cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);

                            startService(cacheIntent);
                        }

                        handled = true;
                    }
                }
                break;
            }

            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Only valid rows get a menu. Info comes first when the item exists. The ringtone entry
        // also needs telephony, and every entry uses the row position as its item id.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "A", album "B", artist "C", year "D" gives "A (B, C, D)". Without an album it
     * gives "A (C, D)", and with only a title it gives "A". Remote items get " " plus the uri
     * appended. A non-empty result is wrapped in the listening_to string; an empty one stays
     * empty, so callers fall back to the app name.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // Without a title the uri alone is used, with no brackets and no second copy of
                // the uri. Example: uri "a.mp3" gives listening_to("a.mp3").
                String path = item.uri;

                if ((path != null) && (path.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Only compares lists, so this is true while the service is stopped too, as long as it
        // holds this playlist.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean doPlayButton;
        // The pause button shows only while the service plays this list. The play button shows in
        // every other case, so exactly one of the two is visible.
        doPlayButton = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (doPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (doPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the app counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current list
     * with the stored modes, sync it with the service and redraw. LOADED also saves it back and
     * refreshes the controls. NOT_LOADED falls back to expanding, and an expanding error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String status;

            if (PLAYLIST_LOADED.equals(action)) {
                // This is computed before the local list is replaced, so it compares the service
                // against the old list. A service with no list counts as the same.
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //Get the persisted version of the playlist
                Playlist playlistFromJson = Audio523541_PlaylistManager.getCurrentPlaylist();
                if (playlistFromJson != null) {
                    // The stored repeat and shuffle modes override whatever the persisted list
                    // carried.
                    playlist = playlistFromJson;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    // Only a service that held nothing or this same list is given the new
                    // instance. A service playing another list keeps it.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean sameAsService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //Get the persisted version of the playlist
                Playlist playlistFromJson = Audio523541_PlaylistManager.getCurrentPlaylist();
                if (playlistFromJson != null) {
                    playlist = playlistFromJson;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR.equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus constant name, because valueOf
                    // accepts nothing else.
                    PlaylistStatus playError = PlaylistStatus.valueOf(status);

                    switch (playError) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the service's current track onto a freshly loaded copy of the same list, copies the
     * playback state and then gives the copy to the service. At both call sites playlist already
     * refers to listPlaylist.
     */
    private void syncPlaylist(Playlist listPlaylist) {
        if (audioService != null && listPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                //Unless the service already holds the local playlist, carry its current track over to the new list
                if (!servicePlaylist.matches(playlist)) {
                    // A different list keeps its own current row. Only the playback state copy and
                    // the handover below apply.
                    if (!servicePlaylist.isSamePlaylist(listPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    //Current index is stale or invalid
                    if (!(trackIndex != -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = listPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = listPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (listPlaylist.isValidIndex(trackIndex))
                        listPlaylist.setCurrentIndex(trackIndex);
                }

                listPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service gets the list even when it had none before, with startIndex reset as in
            // the other handovers.
            audioService.setPlaylist(listPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call and swaps its list after that. It then scrolls to the
     * row saved by savePlaylistState and runs any pending autoplay once the service is known.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio523541
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null)) {
            //Check for any pending actions
            if (autoPlayTrack >= 0) {
                // Autoplay starts only while the service is stopped or paused on another list, so
                // playback already under way is not interrupted. The pending flags are cleared
                // either way.
                boolean isSameAsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrentList))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isSameAsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrentList))
                    playTrack(0);

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Marks the row as current locally. If the adapter has an item there and a service is known,
     * it hands the list over and starts playback of that row. The title view is dropped so
     * refreshControls looks it up again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass()
                );

                playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", position);
                startService(playIntent);

                trackTitleView = null;

                // When the service is not bound yet, the same play intent is used to bind, and the
                // connection callback refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }


    /**
     * The type is a RingtoneManager type: ringtone, notification sound or alarm. Mounted external
     * storage is required, live streams are refused, and a ringtone needs telephony.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Only the ringtone type needs telephony. Notification and alarm sounds go
                        // ahead on devices without it.
                        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                            ringtoneIntent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is passed with the item so the service can
                            // locate the track's file.
                            ringtoneIntent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(ringtoneIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws.
     */
    private String getSetTypeLabel(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then stores its name
     * under REPEAT_MODE for getRepeatMode. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Shuffling the local list happens here. The service's list is reshuffled only when its order
     * differs from the local list's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // SEQUENTIAL only records the mode. Neither list is reordered when shuffle is turned
            // off.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list the service list is always reshuffled. Otherwise it is only
                // reshuffled when its order differs from the local list's.
                if (((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted with the secondary color, ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending with the primary tint applied
     * after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat;
        int alpha;

        indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            boolean done = false;

            switch (mode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    alpha = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    alpha = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    alpha = primaryColor;
                    break;
                }

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    alpha = secondaryColor;
                    done = true;
                    break;
            }

            if (!done)
                indicatorRepeat.setColorFilter(alpha, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorButton;
        int alpha;

        indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            boolean done = false;

            switch (mode) {
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    alpha = secondaryColor;
                    break;
                }

                // SHUFFLE keeps whatever drawable is already set and only changes the tint to the
                // primary color.
                case SHUFFLE: {
                    alpha = primaryColor;
                    break;
                }

                default: {
                    indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    alpha = secondaryColor;
                    done = true;
                    break;
                }
            }

            if (!done)
                indicatorButton.setColorFilter(alpha, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // valueOf never returns null, so the fallbacks below run only when no preferences
            // object is returned. The stored string must be a ShuffleMode name.
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Same rules as getShuffleMode. OFF is the default name when nothing is stored.
            String playlistMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(playlistMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so it is saved and shown again after
        // recreation.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Looks up the seek bar again each time. With the service on this list, it enables seeking,
     * sets the max to the duration, shows the title, position and total time, and starts the
     * position poll while playing. Otherwise it resets the controls to idle, stops the blink and
     * redraws the rows.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown one only when no title view is cached
                    // yet, no status exists, or the status is the "no track" string. A custom
                    // status or error message stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String curTime;
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }

                    setCurrentTimeText(curTime);

                    String totTime;

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totTime = TimeFormatter.format(duration);
                    } else {
                        totTime = "0:00";
                    }

                    setTotalTimeText(totTime);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poll. progressRunnable then keeps rescheduling
                        // itself while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach the service. setProgress calls from the code
                        // arrive with fromUser false, so they never seek. The time text follows
                        // the drag even when the service holds another list.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            String curTime = TimeFormatter.format(progress);
                            setCurrentTimeText(curTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    private void resetBlink() {
        // Stopping alone could leave the time hidden mid-blink, so it is also forced visible.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getAppPreferences() {
        // One preferences file holds both mode keys. savePlaylistState uses the activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev847049.app961748.AudioActivity", MODE_PRIVATE);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every event while the service is on another list. A state change updates the
     * controls for Playing, Stopped, Preparing or Paused and redraws the rows. Position, now
     * playing text and error events update the seek bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean sameAsService = isPlayingCurrentPlaylist();

            if (!sameAsService)
                return;

            if (STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.STATE");
                intent.getIntExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, because valueOf accepts nothing
                // else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetBlink();

                        // On stop the title is cleared, unless it already reads "no track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev847049.app961748.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String curTime = TimeFormatter.format(position);
                    setCurrentTimeText(curTime);
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.NOW_PLAYING_TEXT");
                // Example: empty text shows "no track". Non-empty text while the service is
                // stopped becomes an empty title, unless the title already reads "no track", which
                // is then replaced by the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (TRACK_CHANGED.equals(action)) {
            } else if (ERROR.equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE");
                // Error messages are shown in the title view, where the next now playing event
                // replaces them.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    private boolean isDifferentFromLastHtml(String html) {
        // A null uri counts as not different, so live streams without a uri go straight to the
        // empty info.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Asks the playlist manager to read the JSON playlist file, passing the given max age. The
     * result arrives as one of the PLAYLIST_* broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long millis) {
        Intent loadList = new Intent("com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.action.LOAD",
                                     null,
                                     this,
                                     Audio523541_PlaylistManager.class
        );

        loadList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523541_playlist.json");
        loadList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", millis);

        startService(loadList);
    }

    private void savePlaylist() {
        Intent saveList = new Intent("com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.action.SAVE",
                                     null,
                                     this,
                                     Audio523541_PlaylistManager.class
        );

        saveList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523541_playlist.json");

        // The list is placed with setCurrentPlaylist before the SAVE intent is sent.
        Audio523541_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveList);
    }

    /**
     * Seeds the manager with an empty list carrying the folder, stored modes and class-name id,
     * then asks it to expand the four resource arrays and save the result. The refresh spinner
     * starts, and the EXPANDED or error broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandList = new Intent("com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio523541_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio523541/playlist_961748_847049_523541";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio523541_PlaylistManager.setCurrentPlaylist(builder.build());

        expandList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523541_track_files);
        expandList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523541_track_titles);
        expandList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523541_track_descriptions);
        expandList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523541_track_types);

        expandList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523541_playlist.json");
        expandList.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandList);

        startRefreshAnimation();
    }

    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        // The task and pending row are cleared first, so the spinner's cancel handler no longer
        // sees a task to cancel.
        trackInfoTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String nl = System.getProperty("line.separator");

                // A null result or the TrackInfo.empty() instance gives just the title and no
                // stream lines. Otherwise the description, when present, goes under the title
                // after a blank line.
                if (result != null && result != TrackInfo.empty()) {
                    if (result.getDescription().length() > 0)
                        trackInfoTitle = item.title + nl + nl + result.getDescription();
                    else
                        trackInfoTitle = item.title;

                    // A streamStatus of 0 reads as offline and any other value as online. Listener
                    // counts, peak, maximum and bitrate follow on separate lines.
                    trackInfoShoutcast =
                            (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are cleared for this dialog, and the scroll starts at the
                // top.
                trackInfoArtist = "";
                trackInfoAlbum  = "";
                trackInfoYear   = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(2);

                isDifferentFromLastHtml(item.uri);
            }
        };

        handler.post(runnable);
    }

    /**
     * With the menu built, the spinner starts now. Otherwise progressWhenReady is set, and
     * onCreateOptionsMenu starts the spinner once the refresh item exists.
     */
    private void startRefreshAnimation() {
        boolean waitForReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForReady = false;
        }

        progressWhenReady = waitForReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE means no
        // phone.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void savePlaylistState() {
        int listIndex = 0;

        if (layoutManager != null) {
            // The first fully visible row is stored. -1, as with an empty list, is stored as 0,
            // which refreshPlaylistView scrolls back to.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playback state name and the current row are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so repeated mode taps replace its text instead of queueing more
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An alpha of -1 takes the primary color from the toolbar theme's text color, and any other
     * value is used as the primary color. The secondary color is derived from the theme and the
     * primary color, or equals the primary when no toolbar theme resolves. Mode indicators get the
     * secondary tint, which updateRepeatIndicator and updateShuffleIndicator later replace per
     * mode.
     */
    private void applyColors(int alpha) {
        if (alpha == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeResId));
            }
        } else {
            primaryColor = alpha;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, themeResId), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(primaryColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }
}
