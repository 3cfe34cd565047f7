/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome to in-process listeners. Callers send LOAD, EXPAND, SAVE or CANCEL intents.
 * IntentService handles them one at a time on a worker thread, but CANCEL is caught in
 * onStartCommand on the main thread so it can stop work already running. Each step writes a
 * PlaylistStatus to a field and to SharedPreferences, so the static is...() helpers can read
 * progress from any context. A loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE then work on.
 */
package com.mivorio.dev847049.app961748;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523537_PlaylistManager extends IntentService {

	/**
	 * Actions and extras use different prefixes. Broadcast names extend ACTION_BASE, which
	 * getActionPrefix exposes so receivers can match every action and broadcast by one prefix.
	 */
	static final String ACTION_BASE = "com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.";
	static final String EXTRA_BASE = "com.mivorio.dev847049.app961748.PlaylistManager.";
	// Actions
	//
	static final String ACTION_LOAD =
			ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND =
			ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE =
			ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL =
			ACTION_BASE + "action.CANCEL";
	// Extras
	//
	static final String EXTRA_FILENAME =
			EXTRA_BASE + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID =
			EXTRA_BASE + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_BASE + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_BASE + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			EXTRA_BASE + "extra.STATUS";
	// Broadcasts
	//
	static final String BROADCAST_BASE =
			ACTION_BASE + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			BROADCAST_BASE + "ERROR";

	/**
	 * This preferences file holds only the PREF_STATUS key.
	 */
	private static final String PREFS =
			"com.mivorio.dev847049.app961748.Audio523537.PlaylistManager";
	private static final String PREF_STATUS =
			"STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Load progress
	//
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The worker thread writes loader and expander, while onStartCommand and onDestroy read them
	 * on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

	/**
	 * This is static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio523537_PlaylistManager() {
		super("Audio523537_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, unlike the one-day default
	 * used when the extra is missing.
	 */
	static Intent createLoadIntent(Context parentContext,
			String fileName) {
		Intent intent = new Intent(
				Audio523537_PlaylistManager.ACTION_LOAD,
				null, parentContext,
				Audio523537_PlaylistManager.class);
		intent.putExtra(
				Audio523537_PlaylistManager.EXTRA_FILENAME,
				fileName);
		intent.putExtra(
				Audio523537_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return pl;
		try {
			// Taken before loading, so time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled())
				return pl;
			// If the loader reports failure without throwing, null is returned and the status
			// stays as the caller set it.
			if (!loader.hasFailed()) {
				long age = now - loader.timestamp;
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
				// 90000000, which exceeds the limit and gives STALE. A timestamp in the future
				// gives a negative age and is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					pl = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only of fresh playlists; stale ones are returned as
					// null.
					AudioService.onPlaylistLoaded(pl);
				}
			}
		}
		catch (FileNotFoundException ex) {
			// NOT_FOUND is kept apart from other I/O errors, so a NOT_LOADED receiver can tell a
			// missing file from a broken one.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				context.getSharedPreferences(PREFS,
						Context.MODE_PRIVATE);
		if (preferences != null &&
				preferences.contains(PREF_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException for a string that is not a constant
			// name. setStatus stores name(), so values it wrote read back.
			stat = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio523537_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING through an error
	 * broadcast, and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save goes through the loader field, so onDestroy sees it. onDestroy leaves the
		// loader alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Let others know the file has been saved
			//
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a status read through getStatus right after this call
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
				getSharedPreferences(PREFS,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor =
					preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS,
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status as its reason, so callers set the failure status
	 * before calling this.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) ==
				PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==
				PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status ==
				PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every sendBroadcast goes through this manager, so only receivers inside this process get
		// the results. onCreate runs before any intent is handled.
		this.broadcaster =
				android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader, if running (but let saves finish)
		//
		if (status != PlaylistStatus.SAVING &&
				loader != null) {
			// The loader is cancelled by setting its state directly, and only while it is pending
			// or running.
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// And the playlist expander too
		//
		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, playlists older than one day are treated as stale.
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist =
					loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because a CANCEL can arrive on the main thread while the load
			// is in progress.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			// The status carried here says why nothing was loaded, for example STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			if (playlist != null) {
				// Let others know we've loaded a playlist
				//
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before broadcasting, so receivers calling
				// getCurrentPlaylist get the new one.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each resource-ID extra must name a string-array resource. getStringArray throws
			// Resources.NotFoundException for an id that does not exist, and nothing here catches
			// it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename prevents saving. A missing filename still passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
					!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.title);
					if (expander != null) {
						final String[] filenames =
								res.getStringArray(filesResId);
						final String[] titles =
								res.getStringArray(titlesResId);
						final String[] descriptions =
								res.getStringArray(descriptionsResId);
						final String[] trackTypes =
								res.getStringArray(trackTypesResId);
						// The builder gets the source playlist's folder and modes, so the expanded
						// result keeps those settings.
						expander.folder = playlist.folder;
						expander.expandMode = playlist.expandMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						result = expander
								.addTracks(filenames, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			// The expander can be cancelled from the main thread while addTracks or build runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (result != null) {
					// Let others know we've expanded the playlist
					//
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, for the same reason
					// as after loading.
					currentPlaylist = result;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(broadcast);
				}

				// Saving runs on the same worker thread, so the status moves from EXPANDED to
				// SAVING to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {
		// Watch for cancellation
		//
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is read by onHandleIntent, and the loader and expander are stopped at
				// once.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
