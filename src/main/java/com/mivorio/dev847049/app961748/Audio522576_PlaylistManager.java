/*
 * Runs playlist work on an IntentService worker thread: load reads a playlist file and checks its
 * age, expand rebuilds the loaded playlist from four string-array resources and can then save it,
 * and save writes the loaded playlist to a file. The static loadedPlaylist carries the result of a
 * load into later expand and save requests. Each step records a PlaylistStatus both in a field and
 * in SharedPreferences, so static helpers can query progress without the service instance.
 * Outcomes go out as local broadcasts. A cancel request is caught in onStartCommand, on the
 * calling thread, so it can stop the loader or expander mid-run.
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
 * Service that performs the playlist work (load, expand, save, cancel) for Audio522576.
 * Results are reported through local broadcasts, and the current status is kept in SharedPreferences.
 */

public class Audio522576_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names; the extra keys below spell out their own,
	 * slightly different, prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev847049.app961748.Audio522576.PlaylistManager.";
	}
	
	// Named extras for the various intents which control PlaylistManager actions:
	protected static final String EXTRA_FILENAME = "com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. Zero or below disables the age check in loadPlaylist.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The next four extras hold resource IDs of string arrays; ACTION_EXPAND reads them with a
	 * default of 0.
	 */
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Named extra for broadcast intents:
	protected static final String EXTRA_STATUS = "com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS";
	/**
	 * Set on LOADED and EXPANDED broadcasts, and on error broadcasts when the playlist id is
	 * known.
	 */
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.PLAYLIST_ID";

	// Named actions for the various intents which control PlaylistManager actions:
	protected static final String ACTION_LOAD = getPrefix() + "action.LOAD"; // generate intent with createLoadIntent()
	protected static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	protected static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	protected static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/**
	 * Passes a max age of 0, so a load started through this intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		return new Intent(ACTION_LOAD, null, context, Audio522576_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, playlistFileName)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	// Named actions for the broadcast intents (via LocalBroadcastManager) used to indicate the results of PlaylistManager actions:
	protected static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS, so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
	 */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	// SharedPreferences name and key for storing status:
	private static final String PREFS_NAME = "com.mivorio.dev847049.app961748.Audio522576.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared by every request for as long
	 * as the process lives; set by a successful load or expand, or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Mirrors the value last written to SharedPreferences. broadcastError copies this field into
	 * EXTRA_STATUS, so setStatus must run before each broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for a load and also for a save, which matters to onDestroy. Volatile
	 * because onStartCommand and onDestroy read and change it from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request in onStartCommand. The load and expand branches check it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio522576_PlaylistManager() {
		super("Audio522576_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so callers outside the service can poll it. If nothing has been
	 * stored yet, UNKNOWN is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREFS_STATUS_KEY)))
			status = PlaylistStatus.valueOf(
				prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Writes the status synchronously with commit(), so a getStatus call made right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only when it loads and is fresh enough; otherwise returns null and
	 * leaves a status behind. A cancelled or failed loader returns before any status is set, so
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				loader.load(this, playlistFileName);

				// Stop here if loading was cancelled or aborted:
				if (loader.isCancelled() || loader.hasFailed()) 
					return null;
				
				// Check playlist age:
				long creationTime = loader.timestamp;
				// Example: with the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
				// before the start of the load gives age 90,000,000 and is STALE. A timestamp in
				// the future gives a negative age and is also STALE.
				long age = time - creationTime;
				if ((maxPlaylistAge > 0) && ((age < 0) || (age > maxPlaylistAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Only a fresh, complete load reaches here. AudioService is told about it before
				// the LOADED broadcast goes out in onHandleIntent.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Sets the playlist that will be returned on a subsequent call to getLoadedPlaylist().
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Lets other code install a playlist without loading a file, so that a later expand or
		// save request acts on it.
		loadedPlaylist = playlist;
	}
	
	/**
	 * Simply returns the playlist that was loaded or expanded by the most recent PlaylistManager action; 
	 * may be null if no playlist has been loaded.
	 * @return Returns the loaded playlist, or null.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and falls through to
	 * ERROR_SAVING. On success, the early return skips that error path. An IOException from save
	 * also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if ((playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {setStatus(PlaylistStatus.SAVING);
			// Replacing loader here means that, from now on, onDestroy and onStartCommand see the
			// saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFileName);

					setStatus(PlaylistStatus.SAVED);
					// Notify the main thread that the save has finished:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Broadcasts ({@link #BROADCAST_ERROR}) an error message.
	 * @param fileName The playlist file, if applicable.
	 * @param playlistId The playlist id, if applicable.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Receivers get the current status name, plus a file name or playlist id only when one is
		// passed in.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	/*
	 * Cancels a running load (unless saving) or expansion before the service goes away.
	 */
	public void onDestroy() {
		// When the status is SAVING, the loader field holds the save operation, so only load
		// operations are cancelled here. An expansion is cancelled in every state.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted IntentService may be handed a null intent. It is ignored.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			long maxPlaylistAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default 1 day
			if ((playlistFileName == null) || ("".equals(playlistFileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAge);

			// Loading counts as cancelled if the cancel flag is set or the loader or expander was cancelled:
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())
				) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}

			// Covers stale, missing and unreadable files, and a failed loader. The status read
			// here tells which case occurred.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			// Notify listeners that the playlist was loaded:
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The cached playlist is replaced only on a successful load, so a failed load
				// keeps the previous one available for expand and save.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;

			// Expansion works on whatever the last load, expand or setLoadedPlaylist left behind.
			// Without one it reports ERROR_EXPANDING.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;

			// Each ID must name a string-array resource. The default of 0 names none, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag is set and the file name is not empty. The file
			// name itself is checked again in savePlaylist.
			boolean saveAfterExpanding =
				(!"".equals(playlistFileName)) && 
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) { // If cancelled, skip expanding:
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander =
						new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesArrayId);
						String[] titles = resources.getStringArray(titlesArrayId);
						String[] descriptions = resources.getStringArray(descriptionsArrayId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayId);
						// The playback modes and folder are copied from the loaded playlist, so
						// the expanded playlist keeps its id, title and settings and changes only
						// its tracks.
						expander.folder = playlist.folder;
						expander.expandMode = playlist.expandMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expandedPlaylist = expander.addTracks(files, titles,
							descriptions, trackTypes)
							.build();
					}
				}
			}

			// If the expander was cancelled, the expanded playlist is incomplete:
			if (expander != null && expander.isCancelled()) {
				// A cancel during addTracks or build discards the result and keeps the unexpanded
				// playlist in loadedPlaylist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				// Notify listeners that the playlist was expanded:
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the cached one before the broadcast is sent,
					// so receivers that call getLoadedPlaylist see the new tracks.
					loadedPlaylist =
						expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs after the EXPANDED broadcast, so listeners hear of the expansion first and
				// get a separate SAVED or ERROR broadcast for the write.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, playlistFileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the cached playlist. If nothing is loaded, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String playlistFileName =
				intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, playlistFileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind a running load or expansion. The intent is
		// still passed on and later reaches the empty ACTION_CANCEL branch.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
