/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and its helpers without binding to the service. The loaded or expanded playlist is
 * kept in a static field that expanding reads and then replaces, and an expand can go straight on
 * to saving the result. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the running loader or builder while the worker thread is still busy.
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

public class Audio522574_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process lives; only the
     * successful load and expand paths and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
     * onDestroy read it on the main thread to cancel work in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written by onStartCommand and read by onHandleIntent; nothing in this class sets it back to
     * false, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; the ERROR and NOT_LOADED broadcasts send its
     * name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the platform runs before any intent reaches onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio522574_PlaylistManager() {
        super("Audio522574_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires a
     * positive limit; without the extra, onHandleIntent would use one day (86400000 ms).
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent ret = new Intent(LOAD_ACTION, null, context,
                Audio522574_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or I/O error. It sets the status
     * for the stale, missing, I/O-error and fresh cases; on cancel or failure it leaves the status
     * as the caller set it.
     */
    private Playlist loadPlaylist(final String pathname, final long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of this request.
                long loaderStart = System.currentTimeMillis();
                loader.load(this, pathname);

                // see if interrupted
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    // Example: loaderStart 1,000,000 and timestamp 900,000 give age 100,000, which
                    // is fresh under the one-day default; a timestamp later than loaderStart gives
                    // a negative age, which counts as stale whenever the check is on.
                    long age = loaderStart - loader.timestamp;

                    // check for a stale file
                    if ((maxAgeMilliSecs > 0) && (age < 0 || age > maxAgeMilliSecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast carrying that filename (which may be null).
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while the status is SAVING, which is what makes onDestroy leave
            // this save running instead of cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(SAVED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
     }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled by setting its state directly, except during a
        // save, so a save in progress is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED; // cancel it
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * The field is updated first, then the value is written with commit, which is synchronous, so
     * once this returns a readStatus call from another component sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor se = sp.edit();
            if (se != null) {
                se.putString(STATUS_PREF, status.name());
                se.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which kind of error occurred; the filename and
     * playlist id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Falls back to UNKNOWN when the preferences or the key are absent; valueOf throws
     * IllegalArgumentException for a string that is not a constant name, but setStatus only ever
     * stores names.
     */
    static PlaylistStatus readStatus(ContextWrapper source) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = source.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted value, so it reflects the last status written by any instance of the
     * service.
     */
    static boolean isExpanding(ContextWrapper source) {
        return readStatus(source) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper source) {
        PlaylistStatus status = readStatus(source);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper source) {
        PlaylistStatus status = readStatus(source);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Handles the cancel action right away instead of queueing it behind running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for its single worker thread, so a cancel handled there
        // would wait behind the very job it should stop; flagging the loader and builder here lets
        // the running job notice at once.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass and queued, but onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is written before the filename is validated, so pollers see activity as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the caller did not set a max age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {

                        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist, or still LOADING when the loader only reported
                        // failure.
                        Intent broadcast = new Intent();
                        broadcast.setAction(NOT_LOADED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                   } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // Expanding needs a loaded current playlist; with none, the status becomes
                // ERROR_EXPANDING and an error broadcast is sent with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    expandedPlaylistId = playlist.id;
                    // The resource ids default to 0 when absent. The intent must carry valid
                    // string-array ids, because getStringArray throws Resources.NotFoundException
                    // for an unknown id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename the empty-string test passes, so only the boolean extra
                    // decides; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveExpandedPlaylist =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);

                    // A cancel that arrived before building starts returns at once, without
                    // creating a builder.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {

                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);

                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] typeNames =
                                        resources.getStringArray(typesResId);
                                // Copying folder and modes makes the expanded playlist keep the
                                // settings of the one it replaces.
                                expander.folder = playlist.folder;
                                expander.expandMode = playlist.expandMode;

                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, typeNames).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while it builds, so a
                    // result produced under cancellation is thrown away here.
                    if ((expander != null) && expander.isCancelled()) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers see the expanded tracks.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers hear about the
                        // expansion first and then get SAVED or an error.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // SAVING is written here, and again inside savePlaylist when its arguments are
                // valid.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Shared prefix for action and broadcast names; the extras keys use a shorter prefix of their
     * own.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.";
    }

    static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";

    static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";

    static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";

    static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    /**
     * Filename extra, used on request intents and echoed on the LOADED, NOT_LOADED, SAVED and
     * error broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev847049.app961748." + "PlaylistManager.extra.FILENAME";

    private static final String ERROR_BROADCAST = getActionPrefix() +
            "broadcast.ERROR";
    private static final String LOADED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String SAVED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";

    private static final String EXPANDED_BROADCAST = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Playlist id extra, set on the LOADED and EXPANDED broadcasts and on expand errors when the
     * id is known.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847049.app961748." + "PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_STATUS = "com.mivorio.dev847049.app961748." + "PlaylistManager.extra.STATUS";

    /**
     * Read only for expand requests; a save happens only when this is true and the filename is not
     * empty.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847049.app961748." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource id of the string array of track files; the titles, descriptions and track types
     * arrays follow the same pattern.
     */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev847049.app961748." + "PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847049.app961748." + "PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847049.app961748." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847049.app961748." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file shared by setStatus and readStatus, so pollers and the service must agree
     * on this name.
     */
    static final String PREFS_NAME = "com.mivorio.dev847049.app961748." +
            "Audio522574.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Long extra in milliseconds; 0 or less turns off the staleness check.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847049.app961748." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
}
