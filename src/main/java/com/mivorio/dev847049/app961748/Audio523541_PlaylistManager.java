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
 * {@link IntentService} subclass for handling asynchronous playlist loads, expands and
 * saves in a service on a separate handler thread.
 */
public class Audio523541_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev847049.app961748.Audio523541.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PREFERENCES_NAME = "com.mivorio.dev847049.app961748.Audio523541.PlaylistManager";
	private static final String PREFERENCE_STATUS_KEY = "STATUS";

	private static final String EXTRA_PREFIX = "com.mivorio.dev847049.app961748.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The default maximum age of a loaded playlist (one day).
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The playlist loader which can be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The playlist expander which can be cancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Whether the service has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The playlist manager status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio523541_PlaylistManager()
	{
		// The name is given to the worker thread, which handles queued intents one at a time.
		super("Audio523541_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist.
	 *
	 * @param context
	 * 		The application context.
	 * @param filename
	 * 		The name of the file to be loaded.
	 * @return the new intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio523541_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so this load accepts a playlist of any
		// age. The one-day default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Load a playlist synchronously.
	 *
	 * @param filename
	 * 		The file name.
	 * @param maxAgeMillisecs
	 * 		The maximum age in milliseconds.
	 * @return the new playlist, or null if none.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// Load the playlist.
			try
			{
				// Taken before open, so the time spent opening does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Read the playlist unless it is too old.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long playlistAge = now - loader.timestamp;
					// A negative age (a timestamp in the future) also counts as stale. Example:
					// with maxAge 86400000, a timestamp 90000000 ms old gives STALE and a null
					// result.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// Hand the playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Must stay before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Read the status
	 * 
	 * @param context
	 * 		The application context
	 * @return the read status
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Status is stored in preferences, so any component can query it without binding to the
		// service. With no stored value the result is UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences =
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCE_STATUS_KEY))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name. setStatus only ever stores name().
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}



	/**
	 * Receivers match broadcast actions as this prefix plus suffixes such as
	 * broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist
	 * 		The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist is shared across service instances and outlives a destroyed
		// service in the same process.
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 *
	 * @param playlist
	 * 		The playlist to be saved.
	 * @param filename
	 * 		The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING. A null
		// filename is left out of the error broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which lets onDestroy see that a save is under way and leave
			// it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set the status
	 * 
	 * @param status
	 * 		The status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Must be set before any broadcast, because broadcastError and the PLAYLIST_NOT_LOADED
		// intent read this field for their status extra.
		this.status = status;

		final SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error condition.
	 *
	 * @param filename
	 * 		The file name.
	 * @param playlistId
	 * 		The playlist ID.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return the current playlist or null if none loaded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Is a playlist currently being expanded
	 *
	 * @param context
	 * 		The application context
	 * @return True if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is a playlist currently being either loaded or expanded
	 *
	 * @param context
	 * 		The application context
	 * @return True if a playlist is being either loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is a playlist currently being either saved or expanded
	 *
	 * @param context
	 * 		The application context
	 * @return True if a playlist is being either saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A loader in use for a save is not cancelled, so stopping the service does not cut off a
		// save in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a successful read: a playlist loaded after cancel was
					// requested is dropped and reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{

						// Inform listeners of new playlist
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Inform listeners playlist not loaded
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            }
			else if (ACTION_EXPAND.equals(action))
			{
				Resources resources;

				setStatus(PlaylistStatus.EXPANDING);

				// Expanding builds on the playlist already loaded. With none, the request fails
				// with ERROR_EXPANDING.
				final Playlist template = currentPlaylist;
				if (template != null)
				{
					final String playlistId = template.id;
					// Missing resource IDs default to 0, and getStringArray throws
					// Resources.NotFoundException for such an ID.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so a save can still be requested.
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
						return;
					}
					// Nothing to expand without the playlist and its resources
					else if (template == null || (resources = getResources()) == null)
					{
					}
					else
					{
						expander =
							new Playlist.PlaylistBuilder(template.id, template.title);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions =
								resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.folder = template.folder;
							expander.expandMode = template.expandMode;
							expander.shuffleMode = template.shuffleMode;
							expander.repeatMode = template.repeatMode;
							expandedPlaylist =
								expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);
							// Hand the playlist to the audio service
							AudioService.onPlaylistExpanded(template);

							// Inform listeners of new playlist
							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, so receivers see the expanded
								// playlist.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
							{
								// Runs after the EXPANDED broadcast and moves the status on to
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so cancel reaches a load or expand already
			// running on the worker thread instead of waiting in the queue.
			if (ACTION_CANCEL.equals(action))
			{
				// Never reset in this instance, so later load and expand intents it handles are
				// treated as cancelled.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		// super still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
