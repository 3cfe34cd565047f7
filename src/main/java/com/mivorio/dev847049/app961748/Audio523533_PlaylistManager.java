/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome through local broadcasts. Cancel requests are caught in onStartCommand on
 * the main thread, so they flag the worker and stop the active loader or builder without waiting
 * in the queue. The last loaded or expanded playlist is kept in a static field, so an expand or
 * save request works on whatever an earlier load produced. Each state change is committed to
 * shared preferences, which lets the static getStatus helpers read progress from any context.
 */
package com.mivorio.dev847049.app961748;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and broadcasts the results.
 */
public class Audio523533_PlaylistManager extends IntentService {

    /**
     * The extra keys below use a prefix without the "Audio523533." segment, so extras and actions
     * never share a string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev847049.app961748.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    public static final String BROADCAST_PARAM_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String BROADCAST_PARAM_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    public static final String BROADCAST_PARAM_STATUS = EXTRA_PREFIX+"extra.STATUS";
    /**
     * Same string as BROADCAST_PARAM_FILENAME, so one key serves both requests and broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev847049.app961748.Audio523533.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and stays readable through getCurrentPlaylist
     * after the worker stops.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the worker thread but read and cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    private volatile boolean cancelled = false;

    public Audio523533_PlaylistManager() {
        super("Audio523533_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio523533_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default (24*60*60*1000 = 86,400,000 ms) fits in an int and applies only
            // when the extra is absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
            if((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading because a cancel can cut the load short, leaving a null or
            // partial result.
            if(cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist here means stale, not found or failed, and yields the NOT_LOADED
            // broadcast instead.
            broadcastAndStorePlaylistLoaded(playlist, filename);
        }
        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist from an earlier load or expand; otherwise it reports
            // ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String id = playlist.id;
            // The caller must supply all four array ids, since the 0 default is not a valid
            // resource id for getStringArray.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
            final boolean saveExpandedPlaylist = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expandedPlaylist;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            }
            else if(playlist != null) {
                final Resources res = getResources();
                if(res != null) {
                    // The builder copies id, title, folder and modes from the current playlist,
                    // then adds tracks from four parallel string arrays.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if(builder != null) {
                        builder.folder = playlist.folder;
                        builder.expandMode = playlist.expandMode;
                        builder.shuffleMode = playlist.shuffleMode;
                        builder.repeatMode = playlist.repeatMode;
                        expandedPlaylist = builder
                                .addTracks(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId), res.getStringArray(typesId))
                                .build();
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
            }
            else {
                expandedPlaylist = null;
            }
            // A cancel from the main thread can stop the build midway, so this takes priority over
            // any result.
            if((builder != null) && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                // Replaces currentPlaylist with the expanded one before the optional save runs.
                broadcastAndStorePlaylistExpanded(expandedPlaylist);
                if(saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; a null one is reported as ERROR_SAVING.
            savePlaylist(playlist, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the load finished uncancelled, without failure, and within the
     * age limit; every other path returns null with the status recording why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request rather
                // than from the end of the read.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000 and
                    // the playlist is FRESH; a future timestamp gives a negative age and counts as
                    // STALE unless maxAge is 0 or less.
                    if((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a later cancel or onDestroy acts on this save loader,
        // not on the last load.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // The SAVED broadcast is sent only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Only the success branch stores the playlist; the failure branch leaves currentPlaylist
     * unchanged.
     */
    private void broadcastAndStorePlaylistLoaded(final Playlist playlist, final String filename) {
        if(playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
            broadcast.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
        else {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING, so
            // receivers can tell why nothing loaded.
            broadcast.putExtra(BROADCAST_PARAM_STATUS, status.name());
            broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * A null playlist sends nothing; callers handle that case before calling.
     */
    private void broadcastAndStorePlaylistExpanded(final Playlist playlist) {
        if(playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before the call tells receivers which operation failed and whether
        // it was cancelled.
        broadcast.putExtra(BROADCAST_PARAM_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(BROADCAST_PARAM_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(BROADCAST_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads that are pending or running are
        // cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status, so an expansion never outlives the
        // service.
        if(builder != null) {
            if(builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the last committed status, or UNKNOWN when none has been stored; stored names come
     * from setStatus, so valueOf matches an enum constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each helper below reads the stored status afresh on every call.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
