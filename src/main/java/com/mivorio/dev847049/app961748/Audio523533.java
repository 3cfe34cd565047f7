/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, plus per-track actions: set as ringtone, notification or alarm sound, share, track
 * info, and cache download, cancel, replay or delete. onStart binds to AudioService and registers
 * local broadcast receivers; onStop undoes both. The service connection and AudioServiceReceiver
 * keep the seek bar, title and play/pause buttons in step with the service, but only while the
 * service is playing this screen's playlist. The playlist is built from resource arrays in
 * onCreate, or, when it is expandable, loaded, expanded and saved through
 * Audio523533_PlaylistManager, whose broadcasts replace the playlist field and push it to the
 * service. Shuffle and repeat modes live in shared preferences and are read again each time an
 * icon or menu is refreshed.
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
 * The activity registers itself as the click listener of each control button in onCreate. It is
 * also passed to PlaylistAdapter as both the item-click and the context-menu listener, so row taps
 * arrive in onItemClick and long presses arrive in onItemContextMenu.
 */
public class Audio523533 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;

	/**
	 * One static checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when a real swatch color arrives, and then painted as the
	 * background of the music_controls layout.
	 */
	private int toolbarColor;

	/**
	 * Despite its name, this holds what AppInfo.getAppNameResId returns, and -1 marks it as unset.
	 * It is handed to AppInfo.getAppName to build the fallback "listening to" share text when a
	 * track yields no text of its own.
	 */
	int defaultColor = -1;
	/**
	 * True when the resource arrays describe an expandable playlist. It decides whether the
	 * playlist goes through the playlist manager and whether onRestart and onStop sync with it. It
	 * survives recreation under the key PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * These ids are used with showDialog, onCreateDialog and onPrepareDialog: one for the track
	 * info dialog, and one for the progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Local aliases of the RingtoneManager types, so getSoundTypeName can switch on them;
	 * setTrackAsSound passes them on to SetRingtoneService.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
	/**
	 * Codes 1 to 3 each stand for one sound type. Each code is what requestPermissions receives,
	 * what permissionRequestCode keeps, and what onRequestPermissionsResult switches on. Code 50
	 * marks the return from the system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_ALARM = 3;
	private static final int REQUEST_SETTINGS_PERMISSION = 50;
	/**
	 * With pendingItemIndex, this carries the chosen sound type and track across the confirm
	 * dialog, the settings screen and the permission prompt. A value of -1 in both means nothing
	 * is pending, and each accept, decline, cancel or result path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;
	private int secondaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
	 * soon as bindService is called. onStart binds only when both are false, so no second bind is
	 * issued while one is pending, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These four flags decide both whether onItemContextMenu adds an entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When true, the share action is pinned to the toolbar with its icon; when false,
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Each receiver field is created and registered with broadcastManager in onStart only while it
	 * is null, then unregistered and nulled in onStop, so at most one of each is registered at a
	 * time.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheManager cacheObserver;
	/**
	 * The last title passed to setTrackTitle. refreshControls and AudioServiceReceiver compare it
	 * with the no_track string to decide whether to overwrite the title, and it is saved under
	 * StatusText.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread's looper; background callbacks use
	 * it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Runs each time a bind from onStart or playTrack completes. It takes the service, refreshes
	 * the controls, reconciles the playlists in one direction or the other, and then runs any auto
	 * play queued by onCreate.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service hands itself over through ServiceBinder.serviceRef, and the result can be
			// null, so every later step here checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshControls();
			// When the service is paused on this playlist, the elapsed-time label starts blinking
			// right away instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service that already holds a non-empty list keeps it; this screen adopts that
				// list only when it is the same playlist. A service with no list or an empty list
				// is given this screen's list instead.
				if (serviceList != null && serviceList.size() != 0) {
					// Adopt the service's copy when it is playing this playlist.
					if (playlist.isSamePlaylist(serviceList)) {
						// Taking the service's own object means index changes made by the service
						// are seen directly by this screen's playlist field and its adapter.
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack from the launching intent wins over the plain auto
				// play flag. For example, extra 2 plays track 2; a fresh launch without the extra
				// and not from a notification plays track 0. Both are cleared afterwards, so a
				// reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache service is first switched to audio_cache.dat, and only then is
			// mergeAndDelete called with this screen's own cache file name.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio523533_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheObserver is dropped along with the connection, so nothing keeps observing a
			// service that is gone.
			cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time label between visible and invisible. startBlinking runs it
	 * while playback is paused, and stopBlinking stops it and forces the label visible again, so a
	 * stop never leaves the label hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * This runs about once a second, but it reposts itself only while the service reports playing.
	 * A pause or stop therefore ends the loop, and refreshControls starts it again. A position of
	 * -1 is passed to the seek bar as it is, while the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					/*
					 * Keep the progress updating while it's playing.
					 */
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * SHUFFLE tints the current image with primaryColor and keeps whatever drawable the button
	 * already has. SEQUENTIAL and any other mode load the shuffle drawable and tint it with
	 * secondaryColor.
	 */
	private void updateShuffleIcon(
			Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (mode) {
			case SHUFFLE:
				color = primaryColor;
				break;
			case SEQUENTIAL:
				shuffleView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			default:
				shuffleView
						.setImageDrawable(getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied to this screen's playlist first, then to the service's playlist, then to
	 * the icon and the preferences. The toast appears only for a non-empty message, so menu picks,
	 * which pass null, change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		/*
		 * Apply the mode to the service's playlist as well.
		 */
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when this screen has no playlist or
				// hasSameOrder reports a different order. This avoids shuffling a second time a
				// list that already matches the one shuffled above.
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name under PLAYLIST_MODE, and commit writes it before
				// returning. getSavedShuffleMode reads it back with valueOf, so the stored text
				// must stay a valid ShuffleMode name.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon in
	 * primaryColor. ALL_TRACKS shows the plain repeat icon and ends with the primaryColor filter,
	 * applied after the switch. Any other value falls back to the OFF look.
	 */
	private void updateRepeatIcon(
			Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(
						ThemeUtils.resolveColor(this,
								R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode before this screen's playlist does. The icon and the REPEAT_MODE
	 * preference follow, so the next call to getSavedRepeatMode returns the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers the back key or a tap outside, so callers can clear pending state on every
	 * way out.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelHandler) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * One Toast is created on first use and then reused, with its text replaced on each call. Null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * Task to scan the member playlist and update cache status.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * The activity whose playlist, audio service and cache service the task reads and updates.
		 * doInBackground dereferences it at once, so it has to be set before execute.
		 */
		Audio523533 owner;

		/**
		 * Walks every playlist item until the task is cancelled and reconciles the cache service's
		 * record with the files on disk and with what the audio service is doing. It returns true
		 * when any record was changed, so the list can be redrawn.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Playlist ownerList = owner.playlist;
			boolean statusChanged = false;
			if (ownerList != null && owner.cacheService != null) {
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();
				if (owner.audioService != null) {
					// The current item is taken from the service only when the service is playing
					// this same playlist; otherwise AudioItem.empty() stands in, so no row is
					// treated as current.
					boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.isSameItem(currentItem);
							if (owner.cacheService.isDownloaded(uri)) {
								CacheItem status = owner.cacheService
										.getItem(uri);
								// Example: an item marked cached whose file is gone, or whose
								// storage is unavailable, loses the flag. An item in the
								// DOWNLOADED state without the flag gets the flag when its file
								// exists; when the file does not exist, it falls back to NONE.
								if (status.cached) {
									if (!(storageAvailable && isCacheFilePresent(
											owner, status.path))) {
										owner.cacheService
												.setItemFlag(uri, false);
										statusChanged = true;
									}
								} else if (status.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCacheFilePresent(
											owner, status.path)) {
										owner.cacheService
												.setItemFlag(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
									statusChanged = true;
								}
								CacheItem.CacheState state = status.state;
								// A QUEUED item is re-queued only when downloads are allowed and
								// the item is cacheable and not live. A PLAYING or STREAMING
								// record on any item that is not the service's current one is set
								// to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.source.isLive()) {
										owner.cacheService.enqueueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !current)) {
									owner.cacheService
											.setItemStatus(
													uri,
													CacheItem.CacheState.STOPPED);
									statusChanged = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while audio
							// runs, or PAUSED while paused; a stopped service leaves its record as
							// it is.
							if (sameList && current) {
								if (owner.audioService.isPlaying()) {
									owner.cacheService
											.setItemStatus(
													uri,
													owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
															: CacheItem.CacheState.PLAYING);
									statusChanged = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									statusChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only check the downloaded
					// state of the items.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.isDownloaded(uri)) {
								CacheItem status = owner.cacheService
										.getItem(uri);
								if (status.cached) {
									if (!(storageAvailable && isCacheFilePresent(
											owner, status.path))) {
										statusChanged = true;
										owner.cacheService
												.setItemFlag(uri, false);
									}
								} else if (status.state == CacheItem.CacheState.DOWNLOADED) {
									statusChanged = true;
									if (storageAvailable && isCacheFilePresent(
											owner, status.path)) {
										owner.cacheService
												.setItemFlag(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri,
												CacheItem.CacheState.NONE);
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return new Boolean(statusChanged);
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * The adapter is redrawn only when the scan changed something and the task was not
		 * cancelled. The unboxing is safe because doInBackground returns a Boolean on each path.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean save = (Boolean) result;
			if (isCancelled() == false && save) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask infoTask;
	/**
	 * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	View trackInfoView;
	/**
	 * The scroll offset of the info dialog. It is saved only while the dialog is showing, reset to
	 * 0 for each new dialog, and reapplied after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in the info dialog. fillTrackInfo sets them, onSaveInstanceState saves them,
	 * and onCreate restores them, so a recreated dialog shows the same content without a new
	 * fetch.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while the progress dialog is up. It is saved as
	 * GettingTrackInfo, so a recreated activity starts the fetch again, and it is cleared on
	 * success, failure, cancel and onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	LoadTask pendingTask;
	/**
	 * isNewBadHtml compares against it: a live item whose uri equals this value skips ItemInfoTask
	 * and shows empty info. volatile makes a write from one thread visible to reads on others. It
	 * is kept across recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Returns false for a missing cache service, a null or empty file name, or a file that does
	 * not exist at the path getCachePath builds; otherwise it returns true.
	 */
	private static boolean isCacheFilePresent(Audio523533 activity, String cacheFile) {
		boolean present = true;
		if (activity.cacheService == null || cacheFile == null || cacheFile.length() == 0 || !new File(activity.cacheService.getCachePath(cacheFile)).exists()) {
			present = false;
		}
		return present;
	}

	/**
	 * Returns true for a non-null value that differs from lastBadHtml, and false for null.
	 */
	private boolean isNewBadHtml(String sourceHtml) {
		return (sourceHtml != null && !sourceHtml.equals(lastBadHtml));
	}

	private static void fillTrackInfo(Audio523533 activity, AudioItem item,
			TrackInfo shoutcast) {
		String shoutcastText = "";
		// Only a non-null TrackInfo other than the object TrackInfo.empty() returns counts as real
		// data; the comparison is by reference.
		if (shoutcast != null && shoutcast != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (shoutcast.getDescription().length() > 0) {
				// With a non-empty stream description, the title becomes the item title, a blank
				// line, and then the description; without one, the item title stays alone.
				activity.trackInfoTitle = item.title + lineSeparator
						+ lineSeparator + shoutcast.getDescription();
			} else {
				activity.trackInfoTitle = item.title;
			}
			// The stream block has five lines: online or offline (streamStatus other than 0 means
			// online), current and unique listeners, peak listeners, max listeners, and bitrate.
			shoutcastText = activity
					.getString(shoutcast.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ lineSeparator
					+ activity.getString(
							R.string.metadata_current_listeners,
							shoutcast.currentListeners,
							shoutcast.uniqueListeners)
					+ lineSeparator
					+ activity.getString(R.string.metadata_peak_listeners,
							shoutcast.peakListeners)
					+ lineSeparator
					+ activity.getString(R.string.metadata_max_listeners,
							shoutcast.maxListeners)
					+ lineSeparator
					+ activity.getString(R.string.metadata_bitrate,
							shoutcast.bitrate);
		} else {
			activity.trackInfoTitle = item.title;
		}
		activity.trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always set to empty strings, so onPrepareDialog hides those
		// sections for every fetched item.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item,
			final TrackInfo info) {
		// The pending fields are cleared before posting, so a cancel that arrives in between finds
		// no task to cancel.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			// Swap the progress dialog for the track info dialog.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(Audio523533.this, item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	boolean showingTrackInfo;

	private static void restorePlaylist(Audio523533 activity,
			Playlist newList) {

		// Hands a newly loaded or expanded list to the service. When the service already holds a
		// different list, the service's current track is carried over to the new list. Nothing
		// happens without a service or a new list.
		if (activity.audioService != null && newList != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				/*
				 * Sync up new list with old list. If not same list, that means
				 * service list was saved from a completely different context.
				 */
				if (!serviceList.matches(activity.playlist)) {
					// When the service plays a list that is neither the old one nor the same
					// playlist as the new one, the method returns, and the service keeps its own
					// list untouched.
					if (serviceList.isSamePlaylist(newList)) {
						/*
						 * Find the service's current item in the new list.
						 */
						int newIndex = serviceList.getCurrentIndex();
						// The service list's own index is used when it still points at the
						// service's current item. Otherwise the item is looked up in the new list,
						// first by item and then by uri. Example: the current item sits at index 5
						// of the new list, so setCurrentIndex(5).
						if (newIndex == -1
								|| !AudioItem.areSame(
										serviceList.getItem(newIndex),
										activity.audioService.getCurrentItem())) {
							AudioItem serviceItem = activity.audioService
									.getCurrentItem();
							if (serviceItem != null) {
								newIndex = newList.indexOf(serviceItem);
								if (newIndex == -1) {
									newIndex = newList.indexOfUri(serviceItem.uri);
								}
							} else {
								newIndex = -1;
							}
						}
						if (newList.isValidIndex(newIndex)) {
							newList.setCurrentIndex(newIndex);
						}
					} else {
						return;
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list, so play, pause and stop stay consistent. A service with no list
				// just receives the new one.
				newList.playbackState = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(newList);
			activity.audioService.startIndex = 0;
		}
	}

	/**
	 * The adapter is created on the first call and reused afterwards with the new list. The scroll
	 * position comes from listIndex, which savePlaybackState wrote to this activity's private
	 * preferences, not the shared app preferences file.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() != null) {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			} else {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio523533));
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = 0;
				listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto play starts only when the service is stopped, or paused on some other playlist,
			// so it never interrupts this playlist's own playback. The explicit track is cleared
			// whether or not it played.
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				// Reached only through one of the two auto play branches, so the plain auto play
				// request is consumed once it has been looked at.
				autoPlayPending = false;
			}
		}
	}

	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean autoPlayPending;
	private boolean activityPaused;

	/**
	 * A fixed preferences file name, separate from getPreferences, that holds PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev847049.app961748.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// A missing key yields OFF. A stored name that is not a RepeatMode makes valueOf throw
			// IllegalArgumentException. The playlist, service and OFF fallbacks below are reached
			// only when getSharedPreferences returns null.
			String repeatName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			savedRepeatMode = (Playlist.RepeatMode
					.valueOf(repeatName));
		}
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = (audioService.getRepeatMode());
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedRepeatMode;
	}

	/**
	 * Works like getSavedRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String shuffleName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			savedShuffleMode = (Playlist.ShuffleMode
					.valueOf(shuffleName));
		}
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffleMode = (audioService.getShuffleMode());
			} else {
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedShuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved as the scroll position, and NO_POSITION, such
			// as an empty list, becomes 0. The playlist's state name and current index are written
			// only when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean needRefresh;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean isPlayingThisPlaylist() {
		// Updates are only shown if the service is playing this playlist.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android M this is always true; from M on, it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Only a manager reporting PHONE_TYPE_NONE counts as having no telephony; a missing manager
	 * counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(Audio523533.TELEPHONY_SERVICE);
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		return hasTelephony;
	}

	/**
	 * Remembers the sound type and track, then asks for confirmation. OK opens the system
	 * write-settings screen for this package with code 50, and onActivityResult continues from
	 * there. Cancel or dismiss clears the pending pair.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent permissionIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri
									.parse("package:com.mivorio.dev847049.app961748"));
							Audio523533.this.startActivityForResult(
									permissionIntent, REQUEST_SETTINGS_PERMISSION);
							break;
						}
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							/*
							 * Cancel because they don't want to allow the
							 * permission.
							 */
							Audio523533.this.permissionRequestCode = -1;
							Audio523533.this.pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						/*
						 * Cancel because they've closed the permissions
						 * request.
						 */
						Audio523533.this.permissionRequestCode = -1;
						Audio523533.this.pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Example: the ringtone entry on track 4 calls this with (1, 4). If storage access is already
	 * granted, setTrackAsSound(4, TYPE_RINGTONE) runs at once and the pending pair is cleared.
	 * Otherwise the system prompt, sometimes after a rationale dialog, leads to
	 * onRequestPermissionsResult, which uses the stored index.
	 */
	private void requestTrackPermission(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.pendingItemIndex = trackIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasStoragePermission = ContextCompat
				.checkSelfPermission(this, permission);
		if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// permissionRequestCode equals requestCode here, since it was
									// set on entry, so the result arrives under the same
									// sound-type code.
									ActivityCompat.requestPermissions(
											Audio523533.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									/*
									 * Cancel because they don't want to allow
									 * the permission.
									 */
									Audio523533.this.permissionRequestCode = -1;
									Audio523533.this.pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								/*
								 * Cancel because they've closed the permissions
								 * request.
								 */
								Audio523533.this.permissionRequestCode = -1;
								Audio523533.this.pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// We already have the permission.
			switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				setTrackAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFICATION:
				setTrackAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM:
				setTrackAsSound(trackIndex, RINGTONE_TYPE_ALARM);
				break;
			}
			this.permissionRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	private void refreshControls() {
		// The seek bar is looked up again on each call because onStop nulls the field. Progress
		// and seeking are enabled only while the service is playing or paused on this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Only show progress if we're playing (including paused) this
			// playlist.
			boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (audioService != null && playingThisPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached yet, no title was ever set, or the title reads no_track. A title
					// supplied by a broadcast therefore stays.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Despite its name, this variable holds the current position, and -1 means the
					// service has none, so the bar and label show 0.
					int duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					setTotalTime(totalTime != -1 ? TimeFormatter
							.format(totalTime) : "0:00");
					// The progress loop starts here only while playing. Its 1000 ms first delay
					// leaves the values just set visible until the next tick.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is the one playing;
				// programmatic progress updates from the loop and broadcasts pass fromUser false
				// and are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter
										.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// When another playlist or none is playing, the controls are reset to an idle look
				// and the list is redrawn, so no row keeps a playing mark.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Only when the label exists is the blinking stopped and the label forced visible, so a tick
	 * that hid it does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is starting and
	 * belongs to this playlist.
	 */
	private void updatePlayButtons(boolean isStarting) {
		boolean showPause = false;
		if (isStarting) {
			showPause = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if ((showPause)) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyThemeColors(int swatchColor) {
		// A swatch of -1 means no color was given, so the primary color is the text color of the
		// toolbar_theme attribute. When that attribute resolves to 0, primaryColor keeps its
		// earlier value, which starts as ThemeUtils.DEFAULT_TEXT_COLOR.
		if (swatchColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0) {
				swatchColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(
						this, themeResId));
				primaryColor = swatchColor;
			}
		} else {
			primaryColor = swatchColor;
		}
		// The secondary color, used for the shuffle and repeat icons, starts equal to the primary
		// color and is derived from the toolbar theme when that theme exists.
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.loadTheme(this, themeResId), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * These view fields are looked up lazily. seekBar is nulled in onStop and found again in
	 * refreshControls.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The display rotation recorded in onCreate; -1 when no display was returned.
	 */
	private int rotation = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio523533_activity_title);

		// The music controls are inflated from the stub before any button lookup, since the
		// buttons live in that layout. With NO_ID, the inflated view keeps the id from its own
		// layout rather than taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
		// size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppInfo.getAppNameResId(this);
		}

		boolean startedFromNotification = false;
		boolean trackInfoPending;
		Intent startingIntent = getIntent();
		// A saved bundle means the activity is being recreated. The dialog flags, the pending
		// fetch item and the dialog texts come back, and a pending fetch counts as a dialog in
		// progress.
		if (savedBundle != null) {
			trackInfoPending = savedBundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedBundle.getString("LastBad7Html");
			pendingItem = (AudioItem) savedBundle
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedBundle.getString("TrackInfoTitle");
			trackInfoAlbum = savedBundle.getString("TrackInfoAlbum");
			trackInfoArtist = savedBundle.getString("TrackInfoArtist");
			trackInfoYear = savedBundle.getString("TrackInfoYear");
			trackInfoShoutcast = savedBundle.getString("TrackInfoShoutcast");
			trackInfoDescription = savedBundle
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedBundle.getInt("TrackInfoScrollY", 0);
			statusText = savedBundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedBundle
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedBundle.getBoolean("NeedRefreshAction");
			playlistExpandable = savedBundle
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		if (startingIntent != null) {
			// AutoPlayTrack is honoured only on a fresh start, so a rotation does not restart a
			// track. fromNotification marks a launch from the playback notification.
			autoPlayTrack = savedBundle == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = startingIntent.getBooleanExtra(
					"fromNotification", false);
		}
		// Plain auto play of track 0 is queued only on a fresh start that did not come from the
		// notification. It is consumed when the service connects or the playlist view is
		// refreshed.
		autoPlayPending = savedBundle == null && !startedFromNotification;
		// Unless the manager is already loading or expanding, an expandable playlist is loaded
		// through the playlist manager, and a plain one is built here from the resource arrays.
		if (!Audio523533_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio523533_track_types,
					R.array.Audio523533_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The cached playlist file is requested with max age 0 when an info dialog is
				// showing or being fetched, and with 86400000 ms otherwise.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L
						: 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// The asset folder for this playlist. onPrepareDialog uses the same text as a
				// fallback when opening asset files for track info.
				builder.folder = "Audio523533/playlist_961748_847049_523533";
				Playlist.PlaylistBuilder result = builder
						.addTracks(this, R.array.Audio523533_track_files,
								R.array.Audio523533_track_titles,
								R.array.Audio523533_track_descriptions,
								R.array.Audio523533_track_types);
				result.expandMode = (Playlist.ExpandMode.AUTOMATIC);
				result.shuffleMode = (getSavedShuffleMode());
				result.repeatMode = (getSavedRepeatMode());

				// The class name serves as the playlist id, and it is also what expandPlaylist
				// assigns.
				result.id = (getClass().getName());
				playlist = result.build();
				refreshPlaylistView();
			}

		} else {
			// The manager's broadcast will deliver the playlist. Expandability is only recomputed
			// on a fresh start; a restored instance keeps the flag it saved.
			if (savedBundle == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio523533_track_types,
						R.array.Audio523533_track_files);
				needRefresh = playlistExpandable;
			}
			// The spinner shows that the playlist manager is still expanding from an earlier
			// request.
			if (Audio523533_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme colors are applied from the theme at first, with -1 meaning no swatch.
		// onToolbarSwatchReady repaints them once the toolbar swatch is known.
		applyThemeColors(-1);
	}

	private int autoPlayTrack = -1;

	/**
	 * With the refresh item present, its action view is expanded and no spin is left pending.
	 * Without it, refreshSpinning records the request, and onCreateOptionsMenu calls this again
	 * once the item exists.
	 */
	private void startRefreshSpinner() {
		boolean handlePending = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			handlePending = true;
		}
		refreshSpinning = handlePending;
	}

	/**
	 * Collapses the action view if the item exists and always clears the pending flag.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu
					.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for a playlist that needs refreshing. Otherwise it is
		// removed, and refreshItem is nulled so the spinner calls skip it.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu, so the checked shuffle and repeat entries always
		// match the saved preferences, even when they were changed through the icon buttons.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int shuffleId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(shuffleId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int repeatId;
				Playlist.RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(repeatId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {
		// The repeat entries act only when a playlist exists. The shuffle entries always apply but
		// return false, so the item is also passed to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		// The stop entry asks the service to stop through a service intent carrying the service's
		// own stop action.
		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		}
		case R.id.goto_current_track: {
			// isPlayingThisPlaylist has already checked that audioService is not null before
			// hasTrack is called.
			if (isPlayingThisPlaylist() && audioService.hasTrack())
				layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		// The playback state and scroll position are saved before the manager is asked to rebuild,
		// so the restored list can scroll back after the PLAYLIST_EXPANDED broadcast.
		case R.id.refresh: {
			/*
			 * Ask the playlist manager service to rebuild the playlist.
			 */
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		// The share text is the service's now-playing text plus the uri for remote items. Without
		// a service track, it is built from this playlist's current item. When both are empty, it
		// falls back to the app name.
		case R.id.share:
			String blurb = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					blurb = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (blurb.length() > 0) {
						blurb += " ";
					}
					blurb += audioItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					blurb = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (blurb.length() == 0) {
				String colorString = AppInfo.getAppName(this,
						defaultColor);
				blurb = getString(R.string.listening_to, colorString);
			}
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, blurb);
			startActivity(sharingIntent);
			result = true;
			break;
		}
		if (result == false) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this screen's playlist to the service and starts it at the playlist's
			// current index, or at 0 without a playlist. Pause and stop only send the service's
			// own actions.
			if (id == R.id.play) {
				if (audioService != null) {
					// Hand the playlist to the service so it knows what it
					// is playing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					startIntent
							.putExtra(
									"com.mivorio.dev847049.app961748.extra.TRACK_INDEX",
									playlist != null ? playlist
											.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE",
							0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				Intent startIntent = null;
				// While the service is playing this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn, and
				// nothing starts playing.
				if (isPlayingThisPlaylist()) {
					startIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				Intent startIntent = null;
				if (isPlayingThisPlaylist()) {
					startIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF,
				// with a toast for each new mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = (Playlist.RepeatMode.ONE_TRACK);
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = (Playlist.RepeatMode.ALL_TRACKS);
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = (Playlist.RepeatMode.OFF);
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = (Playlist.ShuffleMode.SHUFFLE);
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = (Playlist.ShuffleMode.SEQUENTIAL);
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio523533_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 apply the stored track as ringtone, notification or alarm sound when the
		// first result is a grant; empty results mean the prompt was cancelled. Whatever the code,
		// the pending pair is cleared afterwards.
		switch (requestCode) {
		case REQUEST_PERMISSION_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_PERMISSION_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_PERMISSION_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The menu item id carries the track index and the group id carries the action. Groups 1 to 4
	 * and 6 match the ones added in onItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int track = item.getItemId();
		if (track != -1) {
			int groupId = item.getGroupId();
			Intent intent = null;
			String blurb = null;
			switch (groupId) {
			// Groups 1 to 3 check the write-settings permission first, since it is required from
			// Android M on, and only then check storage access. Each path remembers the sound type
			// and track until it finishes.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestTrackPermission(REQUEST_PERMISSION_RINGTONE,
								track);
					} else {
						requestSettingsPermission(REQUEST_PERMISSION_RINGTONE,
								track);
					}
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestTrackPermission(
								REQUEST_PERMISSION_NOTIFICATION, track);
					} else {
						requestSettingsPermission(
								REQUEST_PERMISSION_NOTIFICATION, track);
					}
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestTrackPermission(REQUEST_PERMISSION_ALARM, track);
					} else {
						requestSettingsPermission(REQUEST_PERMISSION_ALARM,
								track);
					}
				}
				return true;
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(track);
						if (shareItem != null) {
							blurb = buildNowPlayingText(shareItem);
							if (blurb.length() == 0) {
								blurb = getString(R.string.listening_to,
										AppInfo.getAppName(this, defaultColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT,
									blurb);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Setting pendingItem before showDialog is what makes onPrepareDialog start the info
			// fetch for this item.
			case 6:
				if (playlist != null) {
					AudioItem showItem = playlist.getItem(track);
					if (showItem != null) {
						showItem.source.isLive();
						pendingItem = showItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem actionItem = playlist.getItem(track);
					if (actionItem != null && actionItem.isCacheable()
							&& !actionItem.source.isLive()) {
						// A fresh request code from IdGenerator keeps this PendingIntent from
						// matching an earlier one: with flags 0, a matching PendingIntent would be
						// returned with its old extras, because extras are not part of the match.
						int requestCode = IdGenerator.next();
						Playlist theList = playlist;
						String newTitle = actionItem.title;
						intent = new Intent(
								"com.mivorio.dev847049.app961748.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", track);
						intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE",
								0);
						if (theList != null) {
							intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_ID",
									theList.id);
						}
						intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_MANAGER_PREFIX",
								Audio523533_PlaylistManager.getActionPrefix());
						if (newTitle != null && !newTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev847049.app961748.extra.TITLE", newTitle);
						}
						// A second PendingIntent, which loads the saved playlist file through the
						// manager, travels inside the play intent along with the playlist id and
						// the manager's action prefix.
						Intent loadIntent = Audio523533_PlaylistManager.createLoadIntent(this,
								"Audio523533_playlist.json");
						intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(
								this, requestCode, intent, 0);
						if (autoPlayIntent != null) {
							// Without a connection to the cache service, the download with auto
							// play is started through a DOWNLOAD intent that carries the uri and
							// the auto play PendingIntent; with a connection, the service's own
							// method is called.
							if (cacheService == null) {
								/*
								 * Without a connection to the cache service,
								 * start it for the download with auto play.
								 */
								Intent cacheIntent = new Intent(
										"com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.mivorio.dev847049.app961748.extra.FROM_URI",
										actionItem.uri);
								cacheIntent.putExtra(
										"com.mivorio.dev847049.app961748.extra.AUTOPLAY",
										true);
								cacheIntent
										.putExtra(
												"com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT",
												autoPlayIntent);

								startService(cacheIntent);
							} else {
								cacheService.startDownload(actionItem.uri,
										false, true, autoPlayIntent);
							}
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			// A cacheable, non-live item is queued for download without auto play, either directly
			// on the cache service or through a DOWNLOAD intent when the service is not connected.
			case 12:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(track);
					if (downloadItem != null) {
						if (downloadItem.isCacheable()) {
							if (!downloadItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.enqueueDownload(downloadItem.uri);
								} else {
									// Start the service with the file; it
									// gets queued without auto play.
									intent = new Intent(
											"com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.mivorio.dev847049.app961748.extra.FROM_URI",
											downloadItem.uri);
									intent.putExtra(
											"com.mivorio.dev847049.app961748.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
				}
				return true;
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem cancelItem = playlist.getItem(track);
						if (cancelItem != null) {
							cacheService.cancelDownload(cancelItem.uri);
						}
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the chosen row is the current track of the list the
			// service is playing; other rows are ignored.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(track)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// The current track is sought back to 0 and its saved cache value reset to 0. For any
			// other row, only the cache value is reset, and only with a connected cache service.
			// The list is redrawn only when something changed.
			case 18:
				boolean replayFlag = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(track)) {
						// The clicked item is the one the service is on;
						// rewind it.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemValue(playlist.getUri(track), 0);
						}
						replayFlag = true;
					} else if (cacheService != null) {
						cacheService.setItemValue(playlist.getUri(track), 0);
						replayFlag = true;
					}
					if (replayFlag) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// Delete this item from the cache.
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(track);
					if (deleteItem != null) {
						if (cacheService == null) {
							intent = new Intent(
									"com.mivorio.dev847049.app961748.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev847049.app961748.extra.FROM_URI",
									deleteItem.uri);

							startService(intent);
						} else {
							cacheService.deleteFile(deleteItem.uri);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private void setTrackTitle(String newTitle) {
		// The text is stored before the view lookup, so statusText stays correct even while the
		// title view is missing.
		statusText = newTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	private void setCurrentTime(String newTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
	}
	private void setTotalTime(String newTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newTime);
		}
	}

	/**
	 * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Only
	 * the parts present are listed. Remote items get the URL after a space. An empty title falls
	 * back to the URL alone. A non-empty result is passed through the listening_to string; an
	 * empty one stays empty, so callers fall back to the app name.
	 */
	private String buildNowPlayingText(
			AudioItem audioItem) {

		// An item with neither a title nor a uri gives an empty string, and null gives an empty
		// string too.
		String blurb = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder infoBuilder = new StringBuilder(title);
					infoBuilder.append(" (");
					if (hasAlbum) {
						infoBuilder.append(album);
						if (hasArtist) {
							infoBuilder.append(", ").append(artist);
						}
						if (hasYear) {
							infoBuilder.append(", ").append(year);
						}
					} else {
						if (hasArtist) {
							infoBuilder.append(artist);
							if (hasYear) {
								infoBuilder.append(", ").append(year);
							}
						} else if (hasYear) {
							infoBuilder.append(year);
						}
					}
					infoBuilder.append(")");
					title = infoBuilder.toString();
				}
				// For remote items the uri follows the parenthesised details after one space.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				blurb = title;
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					blurb = audioItem.uri;
				}
			}
		}
		return blurb.length() > 0 ? getString(R.string.listening_to, blurb) : blurb;
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int track) {
		// Out-of-range rows get no menu. The info entry is added only for a non-null item, and the
		// ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, track, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, track, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, track, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, track, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int track) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (track < 0) {
			return;
		}
		playTrack(track);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int typeId;
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}

	/**
	 * The checks run in order: external storage must be mounted, a playlist must exist, the index
	 * must be valid, and the item must not be a live stream. Each failure shows its own toast. The
	 * item, the playlist's asset folder and the type then go to SetRingtoneService.
	 */
	private void setTrackAsSound(int track, int ringtoneType) {
		String blurb;
		boolean externalPresent = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (externalPresent) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (!item.source.isLive()) {
						// Without telephony, a ringtone cannot be set, so that type alone stops
						// here; notification and alarm sounds still proceed.
						if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(ringtoneIntent);
					} else {
						blurb = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, blurb, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			blurb = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, blurb, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the manager to load Audio523533_playlist.json, passing the given max age. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long maxAgeInMillisecs) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.action.LOAD",
				null, this, Audio523533_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME",
				"Audio523533_playlist.json");
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillisecs);
		startService(loadIntent);
	}

	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index moves even when no service is bound, so the row still shows as selected.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// A track is started only when the adapter can return an item at that index and the
		// service is connected.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Clearing the title view makes refreshControls treat the title as unset and write the
			// service's now-playing text for the new track.
			titleView = null;
			// When no bind is active yet, the play intent itself is used to bind.
			// onServiceConnected then refreshes the controls, so the method returns here.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	private void expandPlaylist() {
		Intent loadIntent = new Intent(
				"com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio523533_PlaylistManager.class);
		// A list with no tracks but this screen's folder, modes and id is stored as the manager's
		// current playlist before EXPAND starts. The manager fills it from the resource arrays
		// named in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.folder = "Audio523533/playlist_961748_847049_523533";
		builder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
		builder.shuffleMode = (getSavedShuffleMode());
		builder.repeatMode = (getSavedRepeatMode());
		builder.id = (getClass().getName());
		Audio523533_PlaylistManager.setCurrentPlaylist(
				builder.build());
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio523533_track_files);
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio523533_track_titles);
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio523533_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio523533_track_types);
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME",
				"Audio523533_playlist.json");
		loadIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(loadIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
	}

	// Responds to changing state of play, pause, stop, etc.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();

			/*
			 * Only show updates of the audio item if the service is playing
			 * the current playlist.
			 */
			boolean sameList = isPlayingThisPlaylist();
			if (!sameList) {
				return;
			}
			if ("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev847049.app961748.extra.STATE");
				intent.getIntExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE",
						0);
				// The state extra must hold a PlaybackState name, since valueOf throws on null or
				// on an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(stateName);
				switch (playbackState) {
				// On stop the progress is reset, the buttons show play, and the blinking ends. The
				// title is cleared unless it already reads no_track.
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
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
				// refreshControls on Playing restarts the progress loop and reloads the duration
				// for the new track.
				case Playing:
					refreshControls();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				}
				// Every state change redraws the list so each row shows the current playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.mivorio.dev847049.app961748.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev847049.app961748.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows no_track. A non-empty text is replaced by an empty
				// title when the service is stopped and a real title is already shown.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// When stopped with a title already shown, clear the text
					// instead of showing the broadcast one.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev847049.app961748.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev847049.app961748.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// sameList is computed before the playlist field is replaced. It is true when the
				// service has no list or its list is the same playlist as the old one, so it can
				// only be true with a connected service.
				boolean sameList = false;
				if (audioService != null) {
					Playlist albumPlaylist = audioService.getPlaylist();
					sameList = albumPlaylist == null ? true : albumPlaylist
							.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode rptMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newList = Audio523533_PlaylistManager
						.getCurrentPlaylist();
				if (newList != null) {
					// The loaded list takes the saved repeat and shuffle modes and the service's
					// current track, replaces the view's list, and is saved back through the
					// manager.
					playlist = newList;
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylist(Audio523533.this, playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the playlist instead.
				expandPlaylist();
			} else if ("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Works like PLAYLIST_LOADED without the save step, then stops the refresh
				// spinner.
				boolean sameList = false;
				if (audioService != null) {
					Playlist albumPlaylist = audioService.getPlaylist();
					sameList = albumPlaylist == null ? true : albumPlaylist
							.isSamePlaylist(playlist);
				}
				Playlist.RepeatMode rptMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newList = Audio523533_PlaylistManager
						.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = rptMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylist(Audio523533.this, playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus, since valueOf throws otherwise.
				// Only ERROR_EXPANDING has an effect, which is stopping the spinner.
				String status = intent
						.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus ePlaylistStatus = PlaylistStatus
							.valueOf(status);
					switch (ePlaylistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					}

				}
			}
		}
	}

	/**
	 * Returns "audio_event", the lower-cased type name followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Back from the write-settings screen: if the permission is now granted and an action is
	 * pending, the flow continues with the storage permission; otherwise the pending pair is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					requestTrackPermission(permissionRequestCode, pendingItemIndex);
				}
			} else {
				// The user did not allow writing the settings.
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones onCreate reads. The dialog's scroll offset is written
		// only while the info dialog is showing, so a closed dialog does not overwrite the stored
		// value.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section, made of a heading, a divider and a text, is shown only when its value is
		// non-empty. The title alone falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the description has been laid out;
							// scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			/*
			 * Start the task that fetches the track info for the pending item.
			 */
			final AudioItem waitingItem = pendingItem;
			// A null pendingItem, for example after a cancelled fetch, closes the progress
			// dialog with the failure toast.
			if (waitingItem != null) {
				// Live items go through ItemInfoTask unless their uri equals lastBadHtml, in which
				// case empty info is shown at once. Other items use AssetInfoTask for assets and
				// RemoteMetadataTask for everything else.
				if (waitingItem.source.isLive()) {
					if (isNewBadHtml(waitingItem.uri)) {
						pendingItem = waitingItem;
						ItemInfoTask checker = new ItemInfoTask(new Audio523533_ItemInfoListener(this, waitingItem));
						pendingTask = checker;
						checker.execute(waitingItem.uri);
					} else {
						showTrackInfo(waitingItem, TrackInfo.empty());
					}
				} else {
					pendingItem = waitingItem;
					InfoCallback onDone = new Audio523533_TrackInfoCallback(this, waitingItem);
					if (waitingItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(onDone);
						pendingTask = assetTask;
						try {
							String uriToLoad = waitingItem.uri;
							// Asset URLs are relative to the playlist folder. For example, folder
							// "music" and URL "track.mp3" open "music/track.mp3".
							// A dialog restored before the playlist is loaded again uses the
							// screen's folder.
							String subfolder = playlist != null ? playlist.folder : "Audio523533/playlist_961748_847049_523533";
							if (subfolder != null && !"".equals(subfolder)) {
								uriToLoad = subfolder + '/' + uriToLoad;
							}
							assetTask.execute(getAssets().openFd(uriToLoad));
						} catch (IOException e) {
							// If the asset cannot be opened, the pending fetch is dropped and the
							// item's own title and description are shown.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio523533_ShowEmptyInfoTask(this, waitingItem));
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(
								onDone);
						pendingTask = remoteTask;
						remoteTask.execute(waitingItem.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio523533_ShowInfoFailureTask(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO_ID: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is stored so onPrepareDialog can fill it on every showing. Both OK and
			// cancel clear showingTrackInfo, so a later recreation does not reopen the dialog.
			trackInfoView = inflater
					.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
			builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			return builder.create();
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);

			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling cancels the running fetch and clears both pending fields. removeDialog
			// discards the cached dialog, so the next showDialog builds a new one.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Any running info fetch is cancelled, and the service reference is dropped, before the
		// activity is destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row and current track are saved on every pause, so refreshPlaylistView can
		// restore them later.
		savePlaybackState();
		activityPaused = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called when the activity is recreated for a configuration change; activityPaused turns
		// true here and false again in onPause.
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the screen syncs with the manager's recorded
		// status: EXPANDED leads to a new expand, and SAVED leads to a load with max age 86400000
		// ms.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio523533_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.action.SAVE",
				null, this, Audio523533_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME",
				"Audio523533_playlist.json");
		// The intent carries only the file name, so the list is first stored as the manager's
		// current playlist for the manager to save.
		Audio523533_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service to wire up the controls.
		if (!serviceBound && !serviceBindRequested) {
			// The bind uses the START action with player type 0. BIND_AUTO_CREATE creates the
			// service if it is not running.
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev847049.app961748.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev847049.app961748.Audio523533.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The controls start in the idle look when the service is not yet connected, and
		// onServiceConnected refreshes them once the bind completes.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved before the activity leaves the screen, unless the
		// manager is already saving or expanding.
		if (playlistExpandable && !Audio523533_PlaylistManager.isSavingOrExpanding(this)) {
			// The save runs first, while the playlist and manager state are still current, before
			// the task, the bind and the receivers are torn down.
			savePlaylist();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// A bind that was requested but is not yet connected is also unbound, so the pending
		// connection does not outlive the visible activity.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next refresh looks them up again, and the spinner is
		// stopped with its pending flag cleared.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// A color of -1 means no swatch, so the controls' background keeps its color, while the
		// text colors are still reapplied from bodyTextColor.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout lLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (lLayout != null) {
				lLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
