/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can report progress to any component without a service instance. The working playlist sits in a
 * static field: a successful LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
 * EXPAND and SAVE therefore rely on an earlier LOAD or setCurrentPlaylist. CANCEL is handled on
 * the main thread in onStartCommand by flagging the loader and builder the worker thread may be
 * using.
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

public class Audio522557_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev847049.app961748.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS";

	/**
	 * Reads the value persisted by setStatus. If nothing has been written yet, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev847049.app961748.Audio522557.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	/**
	 * This field is static, so the playlist outlives a single service instance within the process
	 * and is shared with setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, this flag is never cleared for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio522557_PlaylistManager() {
		super("Audio522557_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader wraps the save in progress, so it is left running
		// instead of being marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so cancellation reaches
			// work already in progress instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds an intent for action LOAD of the given file. A max age of 0
	 * accepts a saved playlist of any age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String localFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio522557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, localFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to one day (86,400,000 ms).
				// Intents from createLoadIntent always carry 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				Playlist loadedPlaylist;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and takes precedence, so a
					// playlist read just before the cancel is dropped. The check also looks at the
					// builder left over from an earlier EXPAND.
					if (cancelled
							|| ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when loading succeeds.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING when the loader reports failure without
						// an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// This branch covers a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared playlist is copied to a local, so a concurrent setCurrentPlaylist
				// cannot change it partway through expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String currentPlaylistId = playlist.id;
					// All four resource ids must be supplied, since each one is passed to
					// getStringArray below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveExpandedPlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is kept in a field so onStartCommand and onDestroy can
							// cancel it while tracks are added and built. It reuses the source id
							// and title, so the broadcast id stays the same.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.expandMode = playlist.expandMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder takes precedence over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, because
						// currentPlaylist is replaced only after this call.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see that
						// broadcast before SAVED or the save error.
						if (saveExpandedPlaylist)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The wrapping loader replaces the one held in the field. onDestroy leaves it alone
			// while the status is SAVING, but a CANCEL still marks it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		// The loader is stored in the field before loading so a CANCEL on the main thread can mark
		// it while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is captured before loading, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a positive maxAge rejects saved playlists older than it or dated in the future
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		// The result is null for a stale, missing, failed or cancelled load, and the status says
		// which case applied.
		return loadedPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev847049.app961748.Audio522557.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must be called before this. The filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This reads the persisted status, so it reflects the last value written even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * This prefix matches the action and broadcast names. The EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev847049.app961748.Audio522557.PlaylistManager.";
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
