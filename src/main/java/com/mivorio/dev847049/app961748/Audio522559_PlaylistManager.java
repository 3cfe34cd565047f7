/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager intents. Each job moves a PlaylistStatus
 * through stages and writes every change to SharedPreferences, so the static helpers can read the
 * current state from any Context without a service instance. The finished playlist is held in a
 * static field: a LOAD job fills it, an EXPAND job reads it and replaces it with the built result,
 * and a SAVE job writes it out. A CANCEL intent is caught in onStartCommand, on the main thread,
 * so it can flag and cancel the loader or builder while a job is still running.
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

public class Audio522559_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getSharedPlaylist and setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while
     * onHandleIntent is using it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Once set by a CANCEL intent it is never cleared, so any later job in the same instance
     * reports itself as cancelled.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; the persisted copy read by getStatus is the one other
     * components see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The max age is set to 0, which turns off the staleness check in loadPlaylist, so the one-day
     * default in onHandleIntent applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.LOAD", null, context, Audio522559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio522559_PlaylistManager() {
        super("Audio522559_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted, or UNKNOWN if nothing was stored yet; valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an IO error,
     * and sets a matching status for the last three; only a fresh load notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long age) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // Taken before the load, so the age is measured from when loading started rather than
            // when it finished.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                return playlist;
            }
            long ageMillisecs = now - this.loader.timestamp;
            // With age 0 or less the check is skipped. Example: timestamp 1000, now 5000, age 3000
            // gives 4000 > 3000, so the playlist is STALE; a timestamp later than now gives a
            // negative age and is also treated as stale.
            if (age > 0 && (ageMillisecs < 0 || ageMillisecs > age)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND without a stack trace; FileNotFoundException
            // must be caught before IOException, since it is a subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null or empty filename or a null playlist fails at once with ERROR_SAVING and an error
     * broadcast, before the loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before writing so that isSavingOrExpanding is true for the whole write and onDestroy
        // leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then commits synchronously, so the new value is on disk before any
     * broadcast that follows in the caller.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status set just before, so setStatus must be called first; null
     * filename or id extras are left out rather than stored as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is never cancelled here, so an in-progress write is not cut
        // short when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                long maxAge = intent.getLongExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename is rejected before any loader is created, with
                // ERROR_LOADING rather than NOT_FOUND.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a playlist that loaded while a cancel arrived
                // is dropped and not published.
                if (this.cancelRequested || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getSharedPlaylist see the new one.
                        sharedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel; the status extra
                    // (STALE, NOT_FOUND, ERROR_LOADING, or a value from the loader's own failure
                    // path) tells receivers why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever LOAD or setSharedPlaylist last stored; with none
                // it ends in ERROR_EXPANDING with no ids.
                Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist != null) {
                    Playlist playlist;
                    String oldPlaylistId = oldPlaylist.id;
                    // The four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME");
                    // A null filename counts as non-empty here; the save then goes to
                    // savePlaylist, which reports ERROR_SAVING for it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the old id and title, so receivers can match
                            // the expanded playlist to the one they had.
                            this.builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (this.builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Folder, expand mode, shuffle and repeat carry over from the old
                                // playlist; only the tracks come from the resource arrays.
                                this.builder.folder = oldPlaylist.folder;
                                this.builder.expandMode = oldPlaylist.expandMode;
                                this.builder.shuffleMode = oldPlaylist.shuffleMode;
                                this.builder.repeatMode = oldPlaylist.repeatMode;
                                playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A builder cancelled by onStartCommand during build takes priority over a
                    // non-null result, which is then discarded.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been told about the expansion,
                            // and before the broadcast goes out.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker call, so its SAVING and SAVED statuses
                        // overwrite EXPANDED straight after the expanded broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the current shared playlist; if none exists, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, because onHandleIntent would only reach a CANCEL after
        // the running job finished.
        if (intent != null && "com.mivorio.dev847049.app961748.Audio522559.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // Stops the service; the job already running on the worker thread still sees the flags
            // set above and ends early.
            stopSelf();
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
