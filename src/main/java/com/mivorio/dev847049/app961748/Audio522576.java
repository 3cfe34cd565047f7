/*
 * Shows one screen's audio playlist with player controls, and drives playback through a bound
 * AudioService. The list itself comes from a playlist manager service: either a saved playlist is
 * loaded, or one is expanded from resource arrays, or, when the list cannot be expanded, it is
 * built directly from those arrays. The manager's results and the player's state changes arrive as
 * local broadcasts, and receivers turn them into updates of the seek bar, title, play and pause
 * buttons and list rows. The playlist field and the audioService reference are shared by all of
 * these paths, and most actions first check with isPlayingCurrentPlaylist whether the service is
 * playing this screen's list. onStart binds the service and registers the receivers, and onStop
 * undoes both. Per-row context menus set a track as a ringtone, notification or alarm sound behind
 * permission checks, share it, show its details in a dialog, or manage cached downloads.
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

import com.mivorio.dev847049.app961748.AudioService.PlaybackState;
import com.mivorio.dev847049.app961748.Playlist.RepeatMode;
import com.mivorio.dev847049.app961748.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons, and as both the item-click and the
 * context-menu listener that PlaylistAdapter rows call back into. Screens built on it swap names,
 * resources and the playlist manager through the protected hooks at the end.
 */
public class Audio522576 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean controlsEnabled = true;
   /**
    * Static, so a single checker is shared by every instance; isParentReachable asks it about this
    * activity with the key "material".
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   private int toolbarColor;
   /**
    * Holds the last text passed to setTrackTitle, even when no title view existed yet. Several
    * places compare it with the no_track string to decide whether a placeholder may be replaced.
    * It is saved to and restored from the instance bundle.
    */
   private String statusText;
   /**
    * Set from the binder in playerConnection and cleared only in onDestroy. Every use checks it
    * for null, because it stays null until the first bind completes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
    * view, and onPrepareDialog applies it after layout. showTrackInfo resets it to 0 for a fresh
    * dialog.
    */
   int trackInfoScrollY;
   /**
    * These six strings are the contents of track-info dialog 2. fillTrackInfo fills them,
    * onPrepareDialog shows or hides a section for each, and they survive recreation through the
    * bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
    * parcelable, so after recreation onCreate knows a fetch was pending. showTrackInfo and a
    * cancel both clear it.
    */
   AudioItem fetchingItem;
   /**
    * Running info task for fetchingItem. Cancelling progress dialog 3 or destroying the activity
    * cancels it with interruption.
    */
   LoadTask<?, ?> fetchTask;
   /**
    * Compared against a live item's URI in isNewUrl; when they are equal, the stream info fetch is
    * skipped and empty info is shown. It is volatile because it is read from more than one thread,
    * and it is kept across recreation.
    */
   volatile String lastBadUrl;
   /**
    * Decides where the playlist comes from. When true, the manager service loads or expands it,
    * onStop saves it, and onRestart may reload it. When false, onCreate builds it directly from
    * the resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * True only on a fresh launch that did not come from a notification. The first place that
    * manages to start playback, or to decide against it, clears it, so autoplay is tried at most
    * once.
    */
   private boolean shouldAutoPlay;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Menu item used to show the refresh spinner. It is null before onCreateOptionsMenu runs, and
    * also when the menu drops the refresh entry.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records a spin that was asked for while refreshMenuItem did not exist yet;
    * onCreateOptionsMenu starts it once the item is there. It is saved under
    * "StartProgressWhenActionReady".
    */
   private boolean refreshSpinning;
   /**
    * Whether the options menu keeps its refresh entry. Only expandable playlists set it.
    */
   private boolean needRefreshAction;
   /**
    * True while track-info dialog 2 is shown or about to be shown. The dialog's OK button and
    * cancel listener clear it.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheManager cacheObserver;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means unset. onCreate fills it from AppInfo.getAppNameResId, and the share paths pass it
    * back to AppInfo.getAppName.
    */
   int accentColor = -1;
   /**
    * Sound type code (1 ringtone, 2 notification, 3 alarm) and row index kept while a permission
    * request is open. -1 in either field means no request is pending.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Tint for the main controls. applyToolbarColors derives secondaryColor from it for the shuffle
    * and repeat indicators, which use it to show the off state.
    */
   private int primaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;
   private int secondaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;
   /**
    * serviceBound becomes true once onServiceConnected runs, and serviceStartRequested once a bind
    * has been asked for. Together they stop onStart and playTrackAt from binding twice, and onStop
    * unbinds when either is set.
    */
   private boolean serviceBound = false;
   private boolean serviceStartRequested = false;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareMenuVisible = true;
   /**
    * Current phase of the paused-time blink. It flips on every blinker tick.
    */
   private boolean timeHidden = false;
   /**
    * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
    * onPrepareDialog run on the UI thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Row to autoplay, taken from the launch intent's "AutoPlayTrack" extra on a fresh start only.
    * -1 means none, and it wins over shouldAutoPlay's default of row 0.
    */
   private int autoPlayTrack = -1;

   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder's serviceRef supplies the instance. The code below allows for audioService
         // being null.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         updatePlayerUi();
         isUiDebugEnabled();
         // If the service is already paused on this screen's playlist when the bind completes, the
         // time display starts blinking straight away.
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
            startBlinking();
         }
         // Three cases are possible. If the service holds a non-empty playlist that is the same
         // playlist, the screen adopts the service's object, so both share one current index and
         // order. If the service holds nothing or an empty list, it gets this screen's playlist.
         // If it holds another screen's non-empty playlist, both sides keep their own lists.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(isCacheDebugEnabled());
                  isCacheDebugEnabled();
                  // The adapter may still show the screen's old Playlist object, so it is pointed
                  // at the adopted one.
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(isCacheDebugEnabled());
            }
            isCacheDebugEnabled();
            // An explicit autoplay row takes priority over row 0. Both requests are cleared here,
            // so a later rebind cannot replay them.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               shouldAutoPlay = false;
            } else if (shouldAutoPlay) {
               playTrackAt(0);
               shouldAutoPlay = false;
            }
         }
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag changes here; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // switchFile is called with the shared "audio_cache.dat" name before mergeAndDelete gets
         // this screen's own file name, screenName() plus "_cache.dat". For this screen that name
         // is "Audio522576_cache.dat".
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;
         cacheService.switchFile("audio_cache.dat");
         cacheService.mergeAndDelete(screenName() + "_cache.dat");
         isCacheDebugEnabled();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // cacheObserver is tied to the connection, so it is dropped together with it.
         cacheObserver = null;
         isCacheDebugEnabled();
      }
   };

   // Toggles the current time text on and off while playback is paused
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // currentTimeView is looked up lazily, and the blinker can tick before the lookup has
         // happened.
         if (currentTimeView != null) {
            // INVISIBLE keeps the view's space, so the row does not shift while blinking.
            currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
            timeHidden = !timeHidden;
         }
      }
   });

   /**
    * Moves the seek bar and time text to the service's position once a second. It posts itself
    * again only while isPlaying() holds, so the loop ends on its own after a pause or stop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // A position of -1 means the service has none, so the time text shows "0:00"
               // instead of a formatted value.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(Audio522576.this.progressUpdater, 1000L);
               }
               return;
            }
            isUiDebugEnabled();
         }
      }
   };

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev847049.app961748.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's outcome broadcasts. All their actions start with managerPrefix(), so
    * each screen's manager only reaches its own screen.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // serviceTakesPlaylist has to be worked out before the playlist field is replaced. It is
         // true when the service exists and either has no playlist or holds the same playlist as
         // this screen's old one.
         if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
            boolean serviceTakesPlaylist = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               serviceTakesPlaylist = false;
            }
            // Shuffle and repeat come from preferences and overwrite whatever the loaded file
            // held, so the user's latest choice survives a reload.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = managerPlaylist();
            if (loadedPlaylist != null) {
               Audio522576.this.playlist = loadedPlaylist;
               Audio522576.this.playlist.repeatMode = repeatMode;
               Audio522576.this.playlist.shuffleMode = shuffleMode;
               // syncServicePlaylist first carries the service's current track and playback state
               // into the new list. After that, the list is saved and the UI is redrawn.
               syncServicePlaylist(Audio522576.this.playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               Audio522576.this.savePlaylist();
               if (serviceTakesPlaylist) {
                  audioService.setPlaylist(Audio522576.this.playlist);
                  audioService.startIndex = 0;
               }
               isTrackUpdateEnabled();
               updatePlayerUi();
               isUiDebugEnabled();
               if (audioService != null && Audio522576.this.isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                  startBlinking();
               }
               isCacheDebugEnabled();
            }
            return;
         }
         // When no saved playlist could be loaded, the list is rebuilt from the resource arrays
         // through the manager's expand action.
         if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            Audio522576.this.expandPlaylist();
            return;
         }
         // Follows the same steps as a load, with two differences: no save is sent, because
         // expandPlaylist asks the manager to save after expanding, and the spinner stops even
         // when no playlist arrived.
         if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
            boolean serviceTakesPlaylist = true;
            if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
               serviceTakesPlaylist = false;
            }
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = managerPlaylist();
            if (expandedPlaylist != null) {
               Audio522576.this.playlist = expandedPlaylist;
               Audio522576.this.playlist.repeatMode = repeatMode;
               Audio522576.this.playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(Audio522576.this.playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               if (serviceTakesPlaylist) {
                  Audio522576.this.audioService.setPlaylist(Audio522576.this.playlist);
                  Audio522576.this.audioService.startIndex = 0;
               }
               isCacheDebugEnabled();
            }
            Audio522576.this.stopRefreshAnimation();
            return;
         }
         // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED is deliberately passed over.
         if (!(managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action) && (managerPrefix() + "broadcast.ERROR").equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // The status extra must name a PlaylistStatus constant, because valueOf throws
               // IllegalArgumentException for any other name. Only ERROR_EXPANDING has a visible
               // effect: it stops the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Audio522576.this.stopRefreshAnimation();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         isCacheDebugEnabled();
      }
   }

   /**
    * Turns the player's broadcasts into UI changes. It reacts only while the service is playing
    * this screen's playlist, so playback started from another screen leaves these controls alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio522576.this.isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED".equals(action)) {
            // The state extra must name a PlaybackState. Enum.valueOf throws NullPointerException
            // when it is missing, and IllegalArgumentException when it is unknown.
            String state = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.STATE");
            intent.getIntExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
            switch (PlaybackState.valueOf(state)) {
               // Preparing already shows the pause button and resets the progress to 0, so the
               // controls respond before audio starts.
               case Preparing:
                  if (audioService != null) {
                     Audio522576.this.setTrackTitle(Audio522576.this.audioService.getNowPlayingText());
                  }
                  Audio522576.this.updatePlayPauseButtons(true);
                  Audio522576.this.stopBlinking();
                  if (seekBar != null) {
                     Audio522576.this.seekBar.setProgress(0);
                  }
                  Audio522576.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Audio522576.this.resetProgress();
                  Audio522576.this.updatePlayPauseButtons(false);
                  Audio522576.this.stopBlinking();
                  // After a stop, a real track title is blanked, while the no_track placeholder is
                  // left showing.
                  if (Audio522576.this.statusText != null && !Audio522576.this.statusText.equals(Audio522576.this.getString(R.string.no_track))) {
                     Audio522576.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  // On Playing the whole player UI is refreshed. This also sets the seek bar
                  // maximum and restarts progressUpdater.
                  isTrackUpdateEnabled();
                  updatePlayerUi();
                  Audio522576.this.updatePlayPauseButtons(true);
                  Audio522576.this.stopBlinking();
                  break;
               case Paused:
                  Audio522576.this.updatePlayPauseButtons(false);
                  Audio522576.this.startBlinking();
                  break;
               default:
                  break;
            }
            // Every state change redraws the rows, since a row can show the play state of its
            // track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position extra counts as 0.
               int position = intent.getIntExtra("com.mivorio.dev847049.app961748.extra.SEEK_POSITION", 0);
               Audio522576.this.seekBar.setProgress(position);
               Audio522576.this.setCurrentTimeText(TimeFormatter.format(position));
               return;
            }
            isUiDebugEnabled();
         } else if ("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isNowPlayingEnabled();
            String text = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.NOW_PLAYING_TEXT");
            // Empty or missing text shows the no_track placeholder. When the service is stopped
            // and a real title is up, the text is blanked instead, which matches the Stopped case
            // above.
            if (text == null || text.length() == 0) {
               text = Audio522576.this.getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && Audio522576.this.statusText != null && !Audio522576.this.statusText.equals(Audio522576.this.getString(R.string.no_track))) {
               text = "";
            }
            Audio522576.this.setTrackTitle(text);
         } else if (!"com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev847049.app961748.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE");
            if (message != null) {
               Audio522576.this.setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Background pass that matches the cache service's records against files on disk and against
    * what the service is playing. It returns a Boolean telling whether any record changed.
    * activity has to be assigned before execute, because doInBackground dereferences it.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio522576 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.cacheService != null) {
            // Both policy flags are read once per pass and then apply to every row.
            boolean isCacheEnabled = CachePolicy.isStorageAvailable();
            boolean isAutoDownload = CachePolicy.isDownloadAllowed();
            if (activity.audioService != null) {
               // matches tells whether the service is playing this playlist. When it is not,
               // AudioItem.empty() is the item compared against, so no row counts as the current
               // one.
               boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               // Checking isCancelled on each step lets onStop's cancel end a long pass between
               // rows.
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isSameItem = item.isSameItem(currentItem);
                     if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A record flagged as cached loses the flag when storage is off or its
                        // file is gone. For example, with storage available but the file at
                        // cacheItem.path deleted, setItemFlag(uri, false) runs and changed becomes
                        // true.
                        if (cacheItem.cached) {
                           if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                              activity.cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                              activity.cacheService.setItemFlag(uri, true);
                           } else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        // state was taken from cacheItem before any of the updates above, so those
                        // updates do not change which branch runs next.
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued rows are enqueued again, except live or
                        // non-cacheable items.
                        if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.source.isLive()) {
                              activity.cacheService.enqueueDownload(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isSameItem)) {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current row gets its live status: STREAMING or PLAYING while
                     // it plays, depending on isStreaming, and PAUSED while paused. In any other
                     // state the row is skipped without counting a change.
                     if (matches && isSameItem) {
                        CacheItem.CacheState cacheState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              cacheState = CacheItem.CacheState.STREAMING;
                           } else {
                              cacheState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           cacheState = CacheItem.CacheState.PAUSED;
                        }
                        activity.cacheService.setItemStatus(uri, cacheState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service only the file check runs; no play status is touched.
               int size = activity.playlist.size();
               for (int i = 0; i < size && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                              continue;
                           }
                           activity.cacheService.setItemFlag(uri, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                              activity.cacheService.setItemFlag(uri, true);
                           } else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // The result is dropped after a cancel. changed can be unboxed without a null check
         // because doInBackground returns a Boolean on every path.
         if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Builds the share text for one item. Title "Song" with artist "A" and album "B" gives "Song
    * (A, B)"; with only album "B" it gives "Song (B)". When isRemote() is true, the URL follows
    * after a space. With no title, the URL alone is used. A non-empty result is wrapped in the
    * listening_to string; an empty one stays empty, so callers fall back to the app name.
    */
   private String buildNowPlayingText(AudioItem audioItem) {
      String text = "";
      if (audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // More cases: artist "A", no album and year "1999" gives "Song (A, 1999)"; only a year
            // "1999" gives "Song (1999)". Artist, album and year together give "Song (A, B,
            // 1999)".
            if (hasArtist || hasAlbum || hasYear) {
               StringBuilder sb = new StringBuilder();
               sb.append(title);
               sb.append(" (");
               if (hasArtist) {
                  sb.append(artist);
                  if (hasAlbum) {
                     sb.append(", ");
                     sb.append(album);
                  }
                  if (hasYear) {
                     sb.append(", ");
                     sb.append(year);
                  }
               } else if (hasAlbum) {
                  sb.append(album);
                  if (hasYear) {
                     sb.append(", ");
                     sb.append(year);
                  }
               } else if (hasYear) {
                  sb.append(year);
               }
               sb.append(")");
               title = sb.toString();
            }
            if (audioItem.isRemote()) {
               if (title.length() > 0) {
                  title = title + " ";
               }
               title = title + audioItem.uri;
            }
            text = title;
         } else {
            String url = audioItem.uri;
            if (url != null && url.length() > 0) {
               text = audioItem.uri;
            }
         }
      }
      // listening_to is a format string that takes the built text as its argument.
      return text.length() > 0 ? getString(R.string.listening_to, text) : text;
   }

   /**
    * Type codes 1, 2 and 3 (the ringtone, notification and alarm menu groups) map to the
    * RingtoneManager sound types that setAsSound and getSoundTypeName expect. The type code
    * doubles as the permission request code, so onRequestPermissionsResult repeats the same
    * mapping.
    */
   private void setSoundWithStoragePermission(final int typeCode, final int trackIndex) {
      this.pendingPermissionType = typeCode;
      this.pendingTrackIndex = trackIndex;
      // If the permission is already held, the sound is set at once and the pending values are
      // cleared. Otherwise they stay set until the request resolves.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         switch (typeCode) {
            case 1:
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         this.pendingPermissionType = -1;
         this.pendingTrackIndex = -1;
         return;
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               // Only the positive button keeps the pending values, for use when the permission
               // result arrives.
               switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio522576.this.pendingPermissionType = -1;
                     Audio522576.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio522576.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio522576.this.pendingPermissionType);
                     return;
                  default:
                     Audio522576.this.pendingPermissionType = -1;
                     Audio522576.this.pendingTrackIndex = -1;
                     return;
               }
            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio522576.this.pendingPermissionType = -1;
               Audio522576.this.pendingTrackIndex = -1;
            }
         });
         return;
      } else {
         // Requested directly, with the type code as request code. The pending values stay set
         // until onRequestPermissionsResult clears them.
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
      }
   }

   private void loadPlaylistIfStale(long maxAge) {
      // Asks the manager to load this screen's saved file, screenName() plus "_playlist.json",
      // passing maxAge in milliseconds. onCreate passes 0 while track info is showing or pending,
      // and otherwise 86400000, one day. The outcome comes back to PlaylistManagerReceiver, where
      // PLAYLIST_NOT_LOADED leads on to expanding the list.
      Audio522576.this.startService(new Intent(managerPrefix() + "action.LOAD", null, this, managerClass())
         .putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json")
         .putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
   }

   private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
      String shoutcastInfo;
      // TrackInfo.empty() is compared by reference, so only the shared empty object counts as no
      // info.
      if (trackInfo != null && trackInfo != TrackInfo.empty()) {
         String separator = System.getProperty("line.separator");
         // A non-empty description is added under the title after a blank line, using the
         // platform's line separator.
         this.trackInfoTitle = trackInfo.getDescription().length() > 0 ? audioItem.title + separator + separator + trackInfo.getDescription() : audioItem.title;
         // Builds five lines: online or offline status, current and unique listeners, peak
         // listeners, maximum listeners, and bitrate. A streamStatus other than 0 counts as
         // online.
         shoutcastInfo = new StringBuilder()
            .append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
            .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
      } else {
         this.trackInfoTitle = audioItem.title;
         shoutcastInfo = "";
      }
      this.trackInfoShoutcast = shoutcastInfo;
      // Artist, album and year are cleared every time, so onPrepareDialog hides those sections
      // after a fresh fetch. Restored bundle values can still show them.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = audioItem.description;
   }

   /**
    * Called when a fetch finishes. The fetch fields are cleared at once, and the dialog swap is
    * posted to the handler, so the task's callback thread never touches the dialogs.
    */
   void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
      fetchTask = null;
      fetchingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // Progress dialog 3 is removed, not just dismissed, so the next info request
               // creates it anew.
               Audio522576.this.removeDialog(3);
               Audio522576.this.fillTrackInfo(audioItem, trackInfo);
               Audio522576.this.trackInfoScrollY = 0;
               Audio522576.this.showingTrackInfo = true;
               Audio522576.this.showDialog(2);
               Audio522576.this.isNewUrl(audioItem.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL shows the standard icon in the dimmed colour. SHUFFLE keeps the current icon and
    * tints it with the main colour.
    */
   private void updateShuffleIndicator(ShuffleMode shuffleMode) {
      int color;
      ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.secondaryColor;
               break;
            case SHUFFLE:
               color = this.primaryColor;
               break;
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setShuffleMode(ShuffleMode shuffleMode, String message) {
      Playlist servicePlaylist;
      if (Audio522576.this.playlist != null) {
         // The local list is reshuffled each time SHUFFLE is chosen.
         Audio522576.this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            Audio522576.this.playlist.shuffle();
         }
      }
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service's list is reshuffled only when its order differs from the local one, or
         // when there is no local list. This stops a shared list from being shuffled twice in one
         // call.
         if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(shuffleMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            // Saved under "PLAYLIST_MODE" in the named preferences file. getShuffleMode reads it
            // back, and commit writes it before returning.
            edit.putString("PLAYLIST_MODE", shuffleMode.name());
            edit.commit();
         }
      }
      // The indicator buttons pass a message and so show a toast; the options menu passes null and
      // shows none.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void updateRepeatIndicator(RepeatMode repeatMode) {
      int color;
      ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (repeatMode) {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.secondaryColor;
               break;
            // ONE_TRACK is the only mode with its own icon; OFF and ALL_TRACKS differ only in
            // tint.
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.primaryColor;
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.primaryColor;
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The mode reaches the service first, then the local list, so whichever list is in play follows
    * it. It is kept under "REPEAT_MODE".
    */
   private void setRepeatMode(RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
      // One listener serves both buttons; callers tell them apart by the which argument.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
   }

   private void updatePlayPauseButtons(boolean playing) {
      // The pause button shows only while this screen's playlist is playing. Exactly one of play
      // and pause is visible.
      boolean showPause = playing && isPlayingCurrentPlaylist();
      // Both buttons are looked up lazily, because onCreate may run before the controls stub has
      // been inflated.
      if (this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A path only counts when the cache service can map it to a file that exists. Null or empty
    * names are false, and so is every name while the service is unbound.
    */
   private boolean isCachedFileAvailable(String filename) {
      return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getCachePath(filename)).exists();
   }

   /**
    * A null URL is never new. While lastBadUrl is null, every non-null URL is new.
    */
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(this.lastBadUrl);
   }

   /**
    * Used on API 23 and later, when the app cannot yet write system settings. The pending values
    * carry the request until onActivityResult sees code 50.
    */
   private void requestWriteSettingsPermission(int typeCode, int trackIndex) {
      this.pendingPermissionType = typeCode;
      this.pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio522576.this.pendingPermissionType = -1;
                  Audio522576.this.pendingTrackIndex = -1;
                  return;
               case DialogInterface.BUTTON_POSITIVE:
                  // The pending values survive only on this path, so the result can continue the
                  // flow.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI makes the system settings screen open on this app's own entry.
                  intent.setData(Uri.parse("package:com.mivorio.dev847049.app961748"));
                  Audio522576.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio522576.this.pendingPermissionType = -1;
                  Audio522576.this.pendingTrackIndex = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialogInterface) {
            Audio522576.this.pendingPermissionType = -1;
            Audio522576.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Brings the service up to date with a new Playlist object while keeping its current track.
    * Worked case: the service's current index is -1 and its current item's URI is found at row 4
    * of the new list, so row 4 becomes current there. If the service holds a different list that
    * is not the same playlist as the new one, the method returns without handing it over.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's own index is kept when it still points at the item being played.
               // Only a stale or missing index triggers a search in the new list, first by item
               // and then by URI.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied so that code reading newPlaylist.playbackState, such as
            // savePlaybackState, sees the service's real state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * One Toast is reused, so a new message replaces the one on screen rather than queueing behind
    * it.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         // The Toast is created with empty text and filled in below; this lets the same instance
         // show every message.
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   private static boolean isUiDebugEnabled() {
      return false;
   }

   /**
    * -1 asks for the toolbar theme's text colour. If the theme attribute is missing, primaryColor
    * keeps its earlier value, ThemeUtils.DEFAULT_TEXT_COLOR at first.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }
      // secondaryColor starts as the main colour and is replaced by the theme's secondary colour
      // only when a toolbar theme exists.
      this.secondaryColor = this.primaryColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, toolbarTheme), this.primaryColor);
      }
      // Every lookup is null-checked, because the controls come from a ViewStub that may not have
      // inflated.
      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null) {
         playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleLabel = (TextView) findViewById(R.id.track_title);
      if (titleLabel != null) {
         titleLabel.setTextColor(this.primaryColor);
      }
      TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
      if (currentTimeLabel != null) {
         currentTimeLabel.setTextColor(this.primaryColor);
      }
      ImageView prevIcon = (ImageView) findViewById(R.id.prev);
      if (prevIcon != null) {
         prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextIcon = (ImageView) findViewById(R.id.next);
      if (nextIcon != null) {
         nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
      if (totalTimeLabel != null) {
         totalTimeLabel.setTextColor(this.primaryColor);
      }
   }

   /**
    * index is a playlist index and soundType a RingtoneManager sound type. External storage must
    * be mounted. Ringtones are refused on devices without telephony, and live streams are refused
    * for every type.
    */
   private void setAsSound(final int index, int soundType) {
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      } else if (playlist != null) {
         AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
         if (audioItem != null) {
            if (!audioItem.source.isLive()) {
               if (!isGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               // SetRingtoneService receives the item, the playlist folder and the sound type. Its
               // outcome broadcasts are the actions registered for SetRingtoneReceiver in onStart.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(intent);
            } else {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   private static boolean isNowPlayingEnabled() {
      return true;
   }

   /**
    * The index is set locally even when playback cannot start. Playback starts only when the
    * adapter has an item at index and the service is present. The title view is looked up again on
    * the next update.
    */
   private void playTrackAt(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
         audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         // Autoplay is switched off, since this intent names the track to play.
         audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", index);
         startService(intent);
         // The title view reference is dropped so that the next update looks it up again.
         this.titleView = null;
         // When the service is not bound, the play intent is also used to bind, and
         // onServiceConnected redraws the UI later. When it is bound, the UI is redrawn right
         // away.
         if (!this.serviceBound) {
            this.serviceStartRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         Audio522576.this.updatePlayerUi();
      }
   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   private static boolean isCacheDebugEnabled() {
      return false;
   }

   private static String getEventName() {
      StringBuilder sb = new StringBuilder();
      sb.append("Audio".toLowerCase());
      sb.append("_event");
      return sb.toString();
   }

   /**
    * Only the ringtone, notification and alarm types are valid; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      int nameRes;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            nameRes = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameRes = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            nameRes = R.string.alarm_sound;
            break;
         default:
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid type: ");
            sb.append(soundType);
            throw new IllegalArgumentException(sb.toString());
      }
      return getString(nameRes);
   }

   private void setTrackTitle(String title) {
      // statusText is kept even when no view exists yet, so later comparisons see the intended
      // text.
      this.statusText = title;
      if (titleView == null) {
         Audio522576.this.titleView = (TextView) Audio522576.this.findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   private void expandPlaylist() {
      // The manager is first given an empty playlist carrying the folder, the current modes and
      // this class's name as id. The EXPAND intent then passes the four resource arrays, the save
      // file name and a request to save afterwards.
      Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, getApplicationContext(), managerClass());
      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.folder = playlistFolder();
      playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.id = getClass().getName();
      setManagerPlaylist(playlistBuilder.build());
      startService(intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID", filesRes()).putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID", titlesRes()).putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes()).putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes()).putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json").putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
      // The spinner keeps turning until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
      // status ERROR_EXPANDING.
      startRefreshAnimation();
   }

   private void refreshPlaylistAdapter() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            // On the first call the adapter is created with this activity as context, click
            // listener and context-menu listener. Later calls only swap the playlist in.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, rowLayoutRes()));
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(this.playlist);
            }
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            // Scrolls back to the first fully visible row that savePlaybackState stored, or to row
            // 0 if none was stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }
         // Autoplay runs only when the service is stopped, or paused on another playlist. Either
         // way the pending request is cleared once a playlist and a service exist.
         if (this.playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
               boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
               // Example: the service is paused on another screen's list and autoPlayTrack is 3,
               // so row 3 starts here. If the service were paused on this same list, nothing would
               // play, but the request is still cleared.
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                  playTrackAt(this.autoPlayTrack);
               }
               this.autoPlayTrack = -1;
            } else if (!this.shouldAutoPlay) {
               return;
            } else {
               boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                  playTrackAt(0);
               }
            }
            this.shouldAutoPlay = false;
         }
      }
   }

   private SharedPreferences getPrefs() {
      // A fixed file name, so shuffle and repeat choices are shared by every screen that uses it.
      // By contrast, getPreferences is keyed by the activity class, which keeps list positions
      // apart per screen.
      return getSharedPreferences("com.mivorio.dev847049.app961748.AudioActivity", MODE_PRIVATE);
   }

   private RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      // A stored name that is not a RepeatMode constant makes valueOf throw
      // IllegalArgumentException. The fallbacks (local list, then service, then OFF) apply only
      // when no preferences object is available.
      RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
      if (repeatMode == null) {
         if (Audio522576.this.playlist != null) {
            return Audio522576.this.playlist.repeatMode;
         }
         if (audioService != null) {
            return audioService.getRepeatMode();
         }
         repeatMode = RepeatMode.OFF;
      }
      return repeatMode;
   }

   private ShuffleMode getShuffleMode() {
      SharedPreferences prefs = getPrefs();
      // Works the same way for shuffle: an unknown stored name throws, and without preferences the
      // order of fallbacks is local list, service, SEQUENTIAL.
      ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
      if (shuffleMode == null) {
         if (Audio522576.this.playlist != null) {
            return Audio522576.this.playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         shuffleMode = ShuffleMode.SEQUENTIAL;
      }
      return shuffleMode;
   }

   /**
    * Stores the scroll row plus, when there is a playlist, its playback state name and current
    * index. Nothing is stored before the layout manager exists.
    */
   private void savePlaybackState() {
      int listIndex;
      if (this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for example with an empty list, and then row 0 is
         // stored.
         if (position == -1) {
            listIndex = 0;
         } else {
            listIndex = position;
         }
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
               edit.putInt("listIndex", listIndex);
               if (Audio522576.this.playlist != null) {
                  edit.putString("playerState", Audio522576.this.playlist.playbackState.name());
                  edit.putInt("currentTrack", Audio522576.this.playlist.getCurrentIndex());
               }
               edit.commit();
            }
         }
      }
   }

   /**
    * Central check used by most controls. It is false while unbound, without a playlist, or while
    * the service plays another screen's list.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * True for any device reporting a phone type other than PHONE_TYPE_NONE, and also when the
    * telephony service is unavailable. It keeps the ringtone option away from devices without
    * telephony.
    */
   private boolean isGsmPhone() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * If the menu has not been built yet, the spin is only recorded and onCreateOptionsMenu starts
    * it. refreshSpinning is true only in that deferred case.
    */
   private void startRefreshAnimation() {
      boolean spinPending;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         spinPending = false;
      } else {
         spinPending = true;
      }
      refreshSpinning = spinPending;
   }

   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      this.refreshSpinning = false;
   }

   private void updatePlayerUi() {
      // The seek bar is looked up on every call, because onStop clears the cached reference.
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         // Without a service playing this playlist, the controls go to an idle state: seek bar
         // disabled, times "0:00", placeholder title, play button shown, no blinking.
         if (audioService == null || !isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               this.seekBar.setMax(audioService.getDuration());
               // The title is taken from the service only when none is shown or the placeholder is
               // up, so a message set earlier, such as an error, stays on screen.
               if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int position = audioService.getPosition();
               String time = "0:00";
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  time = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
               }
               setCurrentTimeText(time);
               int duration = audioService.getDuration();
               setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               // Starts the once-per-second progress loop while audio plays.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only user drags seek, and only when the service plays this list. The time text
                  // follows the drag in either case.
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   private void savePlaylist() {
      // The manager saves whatever playlist is in its static slot, so the slot is filled just
      // before the SAVE intent goes out.
      Intent intent = new Intent(managerPrefix() + "action.SAVE", null, this, managerClass());
      intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
      setManagerPlaylist(Audio522576.this.playlist);
      startService(intent);
   }

   private void startBlinking() {
      if (this.blinker != null) {
         this.blinker.start();
      }
   }

   private void stopBlinking() {
      // The view is made VISIBLE again, since the blink may have stopped while it was INVISIBLE.
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private static boolean isTrackUpdateEnabled() {
      return true;
   }

   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position >= 0) {
         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   @Override
   public final void onItemContextMenu(ContextMenu contextMenu, int position) {
      // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and the
      // item id carries the row. onContextItemSelected decodes both.
      if (Audio522576.this.playlist != null && Audio522576.this.playlist.isValidIndex(position)) {
         AudioItem item = Audio522576.this.playlist.getItem(position);
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also requires a device that reports telephony.
         if (ringtoneMenuEnabled && isGsmPhone()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(titleRes());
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
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return Audio522576.parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Once the
      // grant is present, the flow moves on to the storage permission step with the stored type
      // and row. If it is still missing, the request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (!(pendingPermissionType == -1 || pendingTrackIndex == -1)) {
               setSoundWithStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
         } else {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play always hands this screen's list to the service before asking it to play the
               // current index, or index 0 when there is no list.
               audioService.setPlaylist(Audio522576.this.playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", Audio522576.this.playlist != null ? Audio522576.this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // When the service plays another list, previous and next only move this list's current
            // index and redraw the rows; no playback starts.
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
               if (adapter2 != null) {
                  adapter2.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  return;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  return;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  return;
               default:
                  return;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // Items without a row id are not this screen's context entries and go to the superclass.
      if (menuItem.getItemId() == -1) {
         return super.onContextItemSelected(menuItem);
      }
      int itemId = menuItem.getItemId();
      switch (menuItem.getGroupId()) {
         // Setting a sound takes two permissions in turn: first write settings, through the system
         // screen, then storage, through a runtime request. Each step carries the type code and
         // row forward.
         case 1:
            if (ringtoneMenuEnabled) {
               if (canWriteSettings()) {
                  setSoundWithStoragePermission(1, itemId);
               } else {
                  requestWriteSettingsPermission(1, itemId);
               }
            }
            return true;
         case 2:
            if (notificationMenuEnabled) {
               if (canWriteSettings()) {
                  setSoundWithStoragePermission(2, itemId);
               } else {
                  requestWriteSettingsPermission(2, itemId);
               }
            }
            return true;
         case 3:
            if (alarmMenuEnabled) {
               if (canWriteSettings()) {
                  setSoundWithStoragePermission(3, itemId);
               } else {
                  requestWriteSettingsPermission(3, itemId);
               }
            }
            return true;
         case 4:
            if (shareMenuEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(itemId);
                  if (item != null) {
                     // An empty text, for an item without title and URI, falls back to "listening
                     // to" followed by the app name.
                     String text = buildNowPlayingText(item);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, Audio522576.this.accentColor));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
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
         // Only records the item and shows progress dialog 3. onPrepareDialog then starts the
         // actual fetch.
         case 6:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  item.source.isLive();
                  fetchingItem = item;
                  showDialog(3);
               }
            }
            return true;
         case 11:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.source.isLive()) {
                  // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
                  // that differ only in extras would otherwise match, and one could overwrite
                  // another.
                  int requestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = item.title;
                  Intent playIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", itemId);
                  playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_ID", currentPlaylist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TITLE", title);
                  }
                  // The play intent carries a PendingIntent that reloads this screen's saved
                  // playlist, together with the playlist id and manager prefix.
                  Intent loadIntent = managerLoadIntent(screenName() + "_playlist.json");
                  playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return true;
                  }
                  // When the cache service is bound it is called directly; otherwise a DOWNLOAD
                  // intent with the same URI and play callback starts it.
                  if (cacheService != null) {
                     cacheService.startDownload(item.uri, false, true, playPendingIntent);
                     break;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                  break;
               }
            }
            return true;
         case 12:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               // Queues a download without playing it. The same direct-call-or-intent choice as
               // the download-and-play entry applies.
               if (item != null && item.isCacheable() && !item.source.isLive()) {
                  if (cacheService != null) {
                     cacheService.enqueueDownload(item.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                  return true;
               }
            }
            return true;
         case 13:
            if (playlist != null && cacheService != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  cacheService.cancelDownload(item.uri);
                  return true;
               }
            }
            return true;
         case 14:
         case 15:
            playTrackAt(itemId);
            break;
         case 16:
            // Pause and stop act only when the row is the service's current track in this same
            // playlist. Otherwise the entry is consumed and nothing happens.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               return true;
            }
            return true;
         case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return true;
            }
            return true;
         case 18:
            if (audioService != null && playlist != null) {
               boolean changed = false;
               // Rewinding the current track seeks the player to 0 and resets the cache service's
               // stored value for that URI. For any other row only the stored value is reset, and
               // only while the cache service is bound.
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setItemValue(playlist.getUri(itemId), 0);
                  }
                  changed = true;
               } else if (cacheService != null) {
                  cacheService.setItemValue(playlist.getUri(itemId), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         case 19:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  if (cacheService != null) {
                     cacheService.deleteFile(item.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", item.uri);
                  startService(deleteIntent);
                  return true;
               }
            }
            return true;
         default:
            return super.onContextItemSelected(menuItem);
      }
      // Reached only through the break statements, after download-and-play or a play entry (14 and
      // 15).
      getEventName();
      getActivityTitleForAnalytics();
      return true;
   }

   @Override
   public void onCreate(Bundle bundle) {
      int maxAge;
      super.onCreate(bundle);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(titleRes());
      // The controls live in a ViewStub. If it inflates nothing, the stub is hidden so it takes no
      // space.
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID lets the inflated layout keep its own id.
         viewStub.setInflatedId(View.NO_ID);
         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
         }
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets RecyclerView skip re-measuring itself when rows change.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.accentColor == -1) {
         this.accentColor = AppInfo.getAppNameResId(this);
      }
      boolean trackInfoPending = false;
      // A non-null bundle means recreation, so the dialog text, the pending fetch, the title and
      // the refresh flags come back from it.
      if (bundle != null) {
         this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.lastBadUrl = bundle.getString("LastBad7Html");
         this.fetchingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         trackInfoPending = this.fetchingItem != null;
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            setTrackTitle(this.statusText);
         }
         this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // Autoplay is read from the intent only on a fresh start, so a rotation does not replay
         // it.
         this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      this.shouldAutoPlay = (bundle != null || fromNotification) ? false : true;
      // While the manager is already loading or expanding, the screen waits for its broadcast
      // instead of starting another request.
      if (!managerIsLoadingOrExpanding()) {
         this.playlistExpandable = Playlist.isExpandable(this, typesRes(), filesRes());
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // With the info dialog up or a fetch pending, 0 is passed instead of one day's worth
            // of milliseconds, 86400000.
            if (this.showingTrackInfo || trackInfoPending) {
               maxAge = 0;
            } else {
               maxAge = 86400000;
            }
            loadPlaylistIfStale(maxAge);
         } else {
            // A list that cannot be expanded is built synchronously from the resource arrays, with
            // the saved modes and this class's name as id.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.folder = playlistFolder();
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, filesRes(), titlesRes(), descriptionsRes(), typesRes());
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.id = getClass().getName();
            this.playlist = resourceBuilder.build();
            refreshPlaylistAdapter();
         }
      } else {
         // On a fresh start during a manager run, the refresh entry still appears for expandable
         // lists. A running expansion also gets its spinner.
         if (bundle == null) {
            this.playlistExpandable = Playlist.isExpandable(this, typesRes(), filesRes());
            this.needRefreshAction = this.playlistExpandable;
         }
         if (managerIsExpanding()) {
            startRefreshAnimation();
         }
      }
      // The volume keys change media volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         // Rotation is recorded once at creation.
         this.displayRotation = defaultDisplay.getRotation();
      }
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
            // its fields and scroll position.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  Audio522576.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio522576.this.showingTrackInfo = false;
               }
            }).create();
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling the progress dialog interrupts the fetch and removes the dialog, so
                  // the next request builds a new one.
                  if (Audio522576.this.fetchTask != null) {
                     Audio522576.this.fetchTask.cancel(true);
                     Audio522576.this.fetchTask = null;
                     Audio522576.this.fetchingItem = null;
                     Audio522576.this.removeDialog(3);
                  }
               }
            });
            return progressDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share entry is pinned to the toolbar when visible and removed from the menu otherwise.
      if (shareMenuVisible) {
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
      // The refresh entry is kept only for expandable lists. A spin requested before this point is
      // replayed here.
      if (needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      if (fetchTask != null) {
         // The fetch is cancelled so that its callback cannot post dialog changes to a destroyed
         // activity.
         fetchTask.cancel(true);
         fetchTask = null;
      }
      fetchingItem = null;
      blinker.stop();
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      // handled set to false passes the item on to the superclass.
      boolean handled = true;
      switch (menuItem.getItemId()) {
         case R.id.goto_current_track:
            // Scrolls to the service's current index, which is also valid for this list because
            // isPlayingCurrentPlaylist confirmed it is the same playlist.
            if (isPlayingCurrentPlaylist() && audioService.hasTrack())
               this.layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            else
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.repeat_mode_all:
            // Without a playlist the repeat entries are passed on to the superclass.
            if (Audio522576.this.playlist == null) {
               handled = false;
               break;
            }
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            break;
         case R.id.repeat_mode_off:
            if (Audio522576.this.playlist == null) {
               handled = false;
               break;
            }
            setRepeatMode(RepeatMode.OFF, null);
            break;
         case R.id.repeat_mode_single:
            if (Audio522576.this.playlist == null) {
               handled = false;
               break;
            }
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            break;
         case R.id.share:
            String text = "";
            // A playing track shares the service's now-playing text, with a remote item's URI
            // appended. Example: text "Song" and remote URI U give "listening to Song" followed by
            // a space and U.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }
                  text = text + currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
         // The shuffle entries change the mode and are still passed on to the superclass, because
         // handled is false.
         case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
         default:
            handled = false;
            break;
      }
      if (handled) {
         return true;
      }
      if (super.onOptionsItemSelected(menuItem)) {
         return true;
      }
      return false;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Scroll row, state and index are saved on every pause, so refreshPlaylistAdapter can
      // restore them later.
      savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Each section (artist, album, year, stream status, description) is hidden together with its
      // heading and divider when its text is null or empty.
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The saved scroll offset is applied in a posted runnable, after layout. This
                  // happens only when a description is shown.
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio522576.this.trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            }
            return;
         }
      } else if (id == 3) {
         final AudioItem audioItem = this.fetchingItem;
         if (audioItem != null) {
            // For live items the stream info task runs, unless the URI equals lastBadUrl, in which
            // case empty info is shown at once.
            if (audioItem.source.isLive()) {
               if (isNewUrl(audioItem.uri)) {
                  this.fetchingItem = audioItem;
                  ItemInfoTask.ResultListener streamCallback = streamInfoListener(audioItem);
                  ItemInfoTask itemInfoTask = new ItemInfoTask(streamCallback);
                  fetchTask = itemInfoTask;
                  itemInfoTask.execute(audioItem.uri);
                  return;
               }
               showTrackInfo(audioItem, TrackInfo.empty());
               return;
            }
            this.fetchingItem = audioItem;
            InfoCallback fileCallback = fileInfoCallback(audioItem);
            if (audioItem.isAsset()) {
               AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
               fetchTask = assetInfoTask;
               try {
                  String uri = audioItem.uri;
                  // A dialog restored before the playlist is loaded again uses the screen's folder.
                  String folder = playlist != null ? playlist.folder : playlistFolder();
                  // Assets resolve under the folder. For example, folder
                  // "Audio522576/playlist_961748_847049_522576" and URI "a.mp3" give that folder
                  // plus "/a.mp3"; an empty folder leaves the URI unchanged.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetInfoTask.execute(getAssets().openFd(path));
                  return;
               } catch (IOException e) {
                  // On failure the progress dialog gives way to the item's title and description.
                  e.printStackTrace();
                  fetchTask = null;
                  this.fetchingItem = null;
                  if (handler != null) {
                     handler.post(fileInfoFallback(audioItem));
                  }
                  return;
               }
            }
            // Items that are neither live nor assets have their metadata fetched from their URI.
            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(fileCallback);
            fetchTask = remoteMetadataTask;
            remoteMetadataTask.execute(audioItem.uri);
            return;
         }
         // With nothing to fetch, the progress dialog is dropped and the failure toast shown.
         if (handler != null) {
            handler.post(noInfo());
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            // The checked entries follow the saved modes each time the menu opens.
            MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleChoice != null) {
               shuffleChoice.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem repeatChoice = subMenu.findItem(checkedId);
            if (repeatChoice != null) {
               repeatChoice.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the sound type code from setSoundWithStoragePermission. Only a grant
      // sets the sound, and the pending values are cleared on every outcome.
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists are refreshed on return. An EXPANDED status expands again, and a
      // SAVED one reloads when the file is older than one day.
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = managerStatus();
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // retainingInstance is set here when a configuration change retains state, and cleared by
      // onPause.
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // The fetch item is saved only while a fetch is pending, which tells onCreate to reload the
      // playlist with maxAge 0.
      if (fetchingItem != null) {
         bundle.putParcelable("GettingTrackInfo", fetchingItem);
      }
      bundle.putString("LastBad7Html", lastBadUrl);
      bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && this.trackInfoView != null) {
         // The scroll offset is read from the live view, because trackInfoScrollY only changes
         // when the dialog is shown.
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Binds once per start. The START intent creates the service if needed, and playerConnection
      // finishes the setup.
      if (!this.serviceBound && !this.serviceStartRequested) {
         this.serviceStartRequested = true;
         Intent intent = new Intent("com.mivorio.dev847049.app961748.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this app
      // reach them. They stay registered from onStart to onStop.
      if (this.audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev847049.app961748.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }
      if (this.setRingtoneReceiver == null) {
         IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET");
         intentFilter2.addAction("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR");
         intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
         }
      }
      if (this.playlistManagerReceiver == null) {
         // The manager's actions are built from managerPrefix(), so a subclass screen listens to
         // its own manager.
         IntentFilter intentFilter3 = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
         intentFilter3.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
         intentFilter3.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
         intentFilter3.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
         intentFilter3.addAction(managerPrefix() + "broadcast.ERROR");
         intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
         }
      }
      // Draws the controls at once; another redraw follows when the bind completes.
      updatePlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();
      // An expandable list is saved on stop unless the manager is already saving or expanding.
      if (this.playlistExpandable && !managerIsSavingOrExpanding()) {
         savePlaylist();
      }
      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }
      // Unbinds when a bind was requested, even if it has not connected yet, so no connection
      // outlives the visible screen.
      if (this.serviceBound || this.serviceStartRequested) {
         unbindService(playerConnection);
         this.serviceBound = false;
         this.serviceStartRequested = false;
      }
      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }
      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }
      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      // The cached views are dropped and found again on the next start.
      this.titleView = null;
      this.seekBar = null;
      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      // -1 means no swatch colour, so the controls' background is left unchanged. textColor goes
      // to applyToolbarColors, where -1 means the colour is derived from the theme.
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(this.toolbarColor);
         }
      }
      applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   // What a screen built on this one supplies in its place: its names, resources, playlist
   // manager and track-info helpers.
   protected String screenName() {
      // Prefix for this screen's playlist and cache file names, as in "Audio522576_playlist.json".
      return "Audio522576";
   }

   /**
    * Asset folder for the tracks. onPrepareDialog also falls back to it when no playlist is loaded
    * yet.
    */
   protected String playlistFolder() {
      return "Audio522576/playlist_961748_847049_522576";
   }

   protected int titleRes() {
      return R.string.Audio522576_activity_title;
   }

   protected int rowLayoutRes() {
      return R.layout.audio_list_row_audio522576;
   }

   protected int filesRes() {
      return R.array.Audio522576_track_files;
   }

   protected int titlesRes() {
      return R.array.Audio522576_track_titles;
   }

   protected int descriptionsRes() {
      return R.array.Audio522576_track_descriptions;
   }

   protected int typesRes() {
      return R.array.Audio522576_track_types;
   }

   protected Class<? extends android.app.Service> managerClass() {
      return Audio522576_PlaylistManager.class;
   }

   protected String managerPrefix() {
      return Audio522576_PlaylistManager.getPrefix();
   }

   /**
    * The manager's static slot works in both directions: the receiver reads the loaded list from
    * it, and savePlaylist and expandPlaylist fill it before sending their intents.
    */
   protected Playlist managerPlaylist() {
      return Audio522576_PlaylistManager.getLoadedPlaylist();
   }

   protected void setManagerPlaylist(Playlist playlist) {
      Audio522576_PlaylistManager.setLoadedPlaylist(playlist);
   }

   protected PlaylistStatus managerStatus() {
      return Audio522576_PlaylistManager.getStatus(this);
   }

   protected boolean managerIsExpanding() {
      return Audio522576_PlaylistManager.isExpanding(this);
   }

   protected boolean managerIsLoadingOrExpanding() {
      return Audio522576_PlaylistManager.isLoadingOrExpanding(this);
   }

   protected boolean managerIsSavingOrExpanding() {
      return Audio522576_PlaylistManager.isSavingOrExpanding(this);
   }

   protected Intent managerLoadIntent(String playlistFileName) {
      return Audio522576_PlaylistManager.createLoadIntent(this, playlistFileName);
   }

   /**
    * The four info hooks below create the callbacks that showTrackInfo and the dialog fallbacks
    * use for this screen.
    */
   protected ItemInfoTask.ResultListener streamInfoListener(AudioItem item) {
      return new Audio522576_ItemInfoListener(this, item);
   }

   protected InfoCallback fileInfoCallback(AudioItem item) {
      return new Audio522576_TrackInfoCallback(this, item);
   }

   protected Runnable fileInfoFallback(AudioItem item) {
      return new Audio522576_ShowEmptyInfoTask(this, item);
   }

   protected Runnable noInfo() {
      return new Audio522576_ShowInfoFailureTask(this);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
}
