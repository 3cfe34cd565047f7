/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView
 * with play, pause, previous, next, shuffle and repeat controls, and drives playback through a
 * bound AudioService. The playlist comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio522574_PlaylistManager. That manager is started with
 * LOAD, EXPAND or SAVE intents and answers with local broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist field and a resync of the service. onStart binds the service and
 * registers the receivers, and onStop undoes both. onServiceConnected and refreshTrackList share
 * the autoPlayTrack and autoPlayPending flags, so a launch request starts playback once, whichever
 * of them runs first with both playlist and service in place. Service state broadcasts feed
 * AudioServiceReceiver, and the per-track context menu encodes its action in the group id and the
 * track position in the item id.
 */
package com.mivorio.dev847049.app961748;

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
 * Acts as the click listener for the control buttons wired in onCreate, and as the item-click and
 * context-menu listener of the PlaylistAdapter, which refreshTrackList creates with this activity
 * passed three times.
 */
public class Audio522574 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Static, so every instance of this screen shares it; isParentReachable asks it whether the
   * parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set only when playbackConnection connects, from the binder's serviceRef, and cleared in
   * onDestroy. onServiceDisconnected clears only serviceBound, so the last reference stays in
   * place until then.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheConnected;
  /**
   * Filled only by cacheConnection. While it is null, the cache actions in onContextItemSelected
   * fall back to starting AudioCacheService with explicit DOWNLOAD or DELETE intents, and
   * cancelling a download does nothing.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheUpdateTask cacheUpdateTask;
  private View trackInfoView;
  /**
   * Text and scroll offset of the track-info dialog (id 2). showTrackInfo fills them and
   * onPrepareDialog reads them, while onSaveInstanceState and onCreate carry them across
   * recreation so a rotated screen can show the same dialog without a new lookup.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched for the progress dialog (id 3). It is set from the
   * context menu, read by onPrepareDialog and saved as GettingTrackInfo. It is cleared by
   * showTrackInfo, a failed asset open, a cancelled dialog or onDestroy.
   */
  AudioItem pendingItem;
  /**
   * The running lookup started by onPrepareDialog, kept so that cancelling the progress dialog or
   * destroying the screen can cancel it.
   */
  LoadTask trackInfoTask;
  /**
   * isNewHtml compares an item's uri with this value, and it is saved and restored with the
   * instance state; being volatile, a write from any thread becomes visible to the main thread.
   */
  volatile String lastHtml;
  private boolean playlistExpandable;
  /**
   * Set in onCreate on a fresh launch that did not come from a notification. Whichever of
   * onServiceConnected or refreshTrackList first has both a playlist and a service clears it,
   * after playing track 0 unless autoPlayTrack is set.
   */
  private boolean autoPlayPending;
  private boolean retainedInstance;
  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers a refresh animation requested while refreshItem was still null, so
   * onCreateOptionsMenu can start it once the menu item exists; it is saved as
   * StartProgressWhenActionReady.
   */
  private boolean refreshAnimating;
  /**
   * Keeps the refresh menu entry. It is set when the playlist must come from the manager, and
   * onCreateOptionsMenu removes the entry when it is false.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheManager pendingTrackTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not set yet. onCreate fills it from AppInfo.getAppNameResId, and the share paths pass
   * it to AppInfo.getAppName when there is no track text.
   */
  int accentColor = -1;
  /**
   * Request code of a pending sound change (1 ringtone, 2 notification, 3 alarm), with the track
   * position beside it; -1 in both means nothing is pending. They outlive the rationale dialog,
   * the system permission prompt and the write-settings screen, so the result handlers know which
   * track and type to use.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  private int activeIconColor = ThemeUtils.DEFAULT_TEXT_COLOR;
  private int inactiveIconColor = ThemeUtils.DEFAULT_TEXT_COLOR;
  /**
   * bindRequested is set as soon as bindService is called, and serviceBound only once the
   * connection arrives. onStop unbinds when either is set, so a binding still in progress is also
   * released, and onStart binds again only when both are false.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean blinkVisible = false;
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch extra AutoPlayTrack, read only when there is no saved state so a
   * recreated screen does not start it again. -1 means none; when set it takes precedence over
   * autoPlayPending.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is cast to ServiceBinder and the service is taken from its serviceRef. The
      // result can be null, which is why the steps below check audioService again.
      ServiceBinder b = (ServiceBinder)binder;
      audioService = (AudioService)b.serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before the playlist handling below, so the seek bar, times and title
      // reflect the service as it was at connect time.
      refreshPlaybackUi();
      // A service paused on this playlist restarts the blinking time display that marks the paused
      // state.
      if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if(playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes this screen's playlist without starting playback. A
        // service already holding the same playlist keeps it, and the screen adopts the service's
        // instance so the adapter shows the service's current index and state. A service holding a
        // different playlist is left untouched.
        if(servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          if(playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A pending auto-play starts once the playlist is in the service: the explicit track
        // first, otherwise track 0. Both flags are cleared so refreshTrackList does not start it a
        // second time. Unlike refreshTrackList, this path does not first check whether the service
        // is stopped or paused.
        if(autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if(autoPlayPending) {
            playTrackAt(0);
            autoPlayPending = false;
          }
        }
      }
      // The indicators are drawn from the stored modes, which getShuffleMode and getRepeatMode
      // read from preferences.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps pointing at the old service until onDestroy
      // or the next connection.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Same binder contract as playbackConnection. switchFile runs before mergeAndDelete, so the
      // merge of the per-screen file runs on the service after it has switched files.
      ServiceBinder b = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)b.serviceRef.get();
      cacheConnected = true;
      String cacheDescFilename = "audio_cache.dat";
      audioCacheService.switchFile(cacheDescFilename);
      String classCacheDescFilename = "Audio522574_cache.dat";
      audioCacheService.mergeAndDelete(classCacheDescFilename);
    }
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheConnected = false;
      pendingTrackTask = null;
    }
  };
  // Toggles the current time display while playback is paused.
  private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if(currentTimeView != null) {
        // Each tick applies the current flag and then flips it. blinkVisible starts false, so the
        // first tick hides the time, the second shows it, and so on; stopBlinking forces the view
        // visible again.
        if(blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second while it plays. refreshPlaybackUi posts it first, and it posts
   * itself again only while isPlaying is true, so pausing or stopping ends the loop without an
   * explicit removal.
   */
  private Runnable seekRunnable = new Runnable() {
    @Override
    public void run() {
      if(audioService != null) {
        if(seekBar != null) {
          int pos = audioService.getPosition();
          // A position of -1 means the service has none. The bar receives -1, which a SeekBar
          // clamps to 0, and the label shows 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        }
      }
    }
  };
  /**
   * Builds the share text for an item. With title T, artist A, album B and year Y the result is "T
   * (A, B, Y)". With only a year it is "T (Y)". The uri is appended after a space when the item
   * has one, and an item without a title gives just its uri. A non-empty result is passed through
   * the listening_to format; an empty one stays empty, so callers fall back to the app name.
   */
  private String buildTrackText(AudioItem current) {
    String trackText = "";
    String trackTitle = "";
    boolean includeArtist = false;
    boolean includeAlbum = false;
    boolean includeYear = false;
    String newTrackText;
    if(current != null) {
      trackTitle = current.title;
      if(trackTitle != null && trackTitle.length() > 0) {
        newTrackText = current.artist;
        String newTrackAlbum = current.album;
        String newTrackYear = current.year;
        if (newTrackText != null && newTrackText.length() > 0) {
          includeArtist = true;
        }
        if (newTrackAlbum != null && newTrackAlbum.length() > 0) {
          includeAlbum = true;
        }
        if (newTrackYear != null && newTrackYear.length() > 0) {
          includeYear = true;
        }
        if (includeArtist || includeAlbum || includeYear) {
          trackTitle += " (";
          // The artist leads when present, and album and year follow, each after a comma; without
          // an artist the album leads and the year follows. With artist A and year Y but no album
          // the result is T (A, Y); with album B only it is T (B).
          if (includeArtist) {
            trackTitle += newTrackText;
            if (includeAlbum) {
              trackTitle += ", " + newTrackAlbum;
            }
            if (includeYear) {
              trackTitle += ", " + newTrackYear;
            }
          } else {
            if (includeAlbum) {
              trackTitle += newTrackAlbum;
              if (includeYear) {
                trackTitle += ", " + newTrackYear;
              }
            } else {
              if (includeYear) {
                trackTitle += newTrackYear;
              }
            }
          }
          trackTitle += ")";
        }
        trackText = trackTitle;
        // Only remote items get the uri added. The title is non-empty in this branch, so a space
        // always separates the title and the uri.
        if (current.isRemote()) {
          if(trackText.length() > 0) {
            trackText += " ";
          }
          trackText += current.uri;
        }
      } else {
        // Without a title only the uri is used, whether or not the item is remote, so the uri
        // appears at most once.
        newTrackText = current.uri;
        if(newTrackText != null && newTrackText.length() > 0) {
          trackText = current.uri;
        }
      }
    }
    return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
  }
  private void requestStoragePermission(int newRequest, int newIndex) {
    // The request is recorded before anything else because the rationale dialog and the system
    // prompt answer later, in onClick or onRequestPermissionsResult, and those read these fields
    // rather than the arguments.
    pendingPermissionRequest = newRequest;
    pendingTrackIndex = newIndex;
    if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // There are three paths. If permission is already granted, the sound change runs at once. If
      // a rationale is needed, a confirm dialog appears whose OK button starts the system prompt;
      // otherwise the system prompt starts directly, using the request code as its id.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored request code, so onRequestPermissionsResult receives 1, 2 or 3
                // and picks the matching sound type.
                ActivityCompat.requestPermissions(Audio522574.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Cancel and any other button drop the pending request, so nothing stays pending
                // after the dialog closes.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, newRequest);
      }
    } else {
      // Codes other than 1, 2 and 3 match no case and do nothing; the pending fields are cleared
      // either way.
      switch (newRequest) {
        case 1:
          setAsSound(newIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(newIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(newIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }
  /**
   * Asks Audio522574_PlaylistManager to read the saved playlist file, passing maxAge in
   * milliseconds, for example 86400000 for 24 hours. The manager answers with PLAYLIST_LOADED,
   * which installs the playlist, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the
   * playlist from resources.
   */
  private void loadPlaylist(long maxAge) {
    String classPlaylistFilename = "Audio522574_playlist.json";
    Intent intent = new Intent("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.action.LOAD", null, this, Audio522574_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", classPlaylistFilename);
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
   * with back or a touch outside reaches only cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    Dialog dialog = builder.create();
    dialog.show();
  }
  /**
   * Callable from any thread because the work is posted to the main handler. The task and pending
   * item are cleared at once, so a state save in between does not restart the lookup. The posted
   * step closes the progress dialog, fills the track-info fields and opens the info dialog.
   */
  void showTrackInfo(AudioItem item, TrackInfo info) {
    trackInfoTask = null;
    pendingItem = null;
    if(mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // An info that is null, or the same object as TrackInfo.empty(), gives only the title
          // and no stream section.
          if(info != null && info != TrackInfo.empty()) {
            String lineFeed = System.getProperty("line.separator");
            if(info.getDescription().length() > 0) {
              // Title T with description D becomes T, a blank line and then D, because two line
              // separators are joined in.
              trackInfoTitle = item.title + lineFeed + lineFeed + info.getDescription();
            } else {
              trackInfoTitle = item.title;
            }
            // The stream section has five lines: online or offline (by whether streamStatus is
            // non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineFeed +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are emptied, which makes onPrepareDialog hide their sections,
          // and the scroll offset goes back to the top for the new text.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          String uri = item.uri;
          isNewHtml(uri);
        }
      });
    }
  }
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // Sequential and any other mode reset the shuffle icon and tint it with the inactive color;
    // shuffle keeps the current drawable and only switches to the active color.
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // The mode goes to the screen's playlist, which is shuffled when shuffle is chosen, and then
    // to the service's playlist. The service's copy is shuffled only when there is no screen
    // playlist or hasSameOrder reports a different order, so it is not shuffled again when it
    // already has the screen playlist's order.
    if(playlist != null) {
      playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if(audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor ed = null;
    if(prefs != null) {
      ed = prefs.edit();
    }
    if(ed != null) {
      // Stored by enum name under PLAYLIST_MODE, which getShuffleMode turns back into the mode
      // with valueOf; commit writes synchronously before the toast appears.
      ed.putString("PLAYLIST_MODE", mode.name());
      ed.commit();
    }
    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // OFF draws the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
    // active color, and ALL_TRACKS the plain icon in the active color. Any other value is drawn
    // like OFF.
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if(repeatIndicator != null) {
      switch(mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode reaches the service before the playlist, then the indicator and the REPEAT_MODE
    // preference. The options menu passes a null message, so no toast is shown from there.
    if(audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if(playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor ed = null;
    if(prefs != null) {
      ed = prefs.edit();
    }
    if(ed != null) {
      ed.putString("REPEAT_MODE", mode.name());
      ed.commit();
    }
    if(message != null && message.length() > 0) {
      showToast(message);
    }
  }
  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when playing is true and the service holds this playlist;
    // otherwise the play button shows. Both views are looked up once and cached in the fields.
    boolean isPlayingThisPlaylist = false;
    if(playing) {
      isPlayingThisPlaylist = isPlayingThisPlaylist();
    }
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      if(isPlayingThisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(isPlayingThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * True only for a non-null uri that differs from lastHtml. With lastHtml null any uri counts as
   * new; a uri equal to lastHtml gives false; a null uri gives false.
   */
  private boolean isNewHtml(String uri) {
    if(uri != null && !uri.equals(lastHtml)) {
      return true;
    }
    return false;
  }
  private void showToast(String message) {
    // One Toast is created lazily and reused, so a new message replaces the text of one still on
    // screen instead of queuing another toast.
    if(message != null && message.length() > 0) {
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  private void requestWriteSettingsPermission(int newRequest, int newIndex) {
    // Stores the request as requestStoragePermission does, then asks for confirmation. OK opens
    // the system write-settings screen for this package with request code 50, and onActivityResult
    // continues from there.
    pendingPermissionRequest = newRequest;
    pendingTrackIndex = newIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev847049.app961748"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, listener, cancelListener);
  }
  /* Hands a newly loaded playlist to the service, keeping the service's current track and playback state
   * when it is a new version of the playlist the service is already using. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service's playlist does not match the screen's old playlist, the new one is
        // installed only if it is the same playlist as the service's. A different playlist returns
        // early and stays in the service.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service playlist's own index is trusted only when it points at the item the
          // service is playing. Otherwise that item is looked up in the new playlist, first as an
          // item and then by uri. For example, if the service plays the item at index 3 and the
          // new list inserts one track before it, indexOf finds it at 4.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // A -1 from the lookups leaves the new playlist's own current index untouched.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The playback state is copied whenever the service has a playlist, including when it
        // already matched the screen's playlist and the index step was skipped.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist; the new one is then installed without an
      // index or state taken from the service.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  private void setTotalTime(String time) {
    if(totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if(totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  private void applyToolbarColors(int newColor) {
    // -1 means no swatch color: the active color then becomes the text color of the toolbar theme,
    // and keeps its previous value when there is no toolbar theme. The inactive color is the
    // theme's secondary color for the active one, or the active color itself when there is no
    // theme.
    if(newColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeIconColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, toolbarTheme));
      }
    } else {
      activeIconColor = newColor;
    }
    inactiveIconColor = activeIconColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, toolbarTheme), activeIconColor);
    }
    // The play, pause, previous and next icons and the title and time texts get the active color.
    // Shuffle and repeat get the inactive color until updateShuffleIndicator and
    // updateRepeatIndicator tint them by mode.
    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if(playImageView != null) {
      playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if(pauseImageView != null) {
      pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if(trackTitleView != null) {
      trackTitleView.setTextColor(activeIconColor);
    }
    // These local views shadow the currentTimeView and totalTimeView fields, which stay unchanged
    // here.
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if(currentTimeView != null) {
      currentTimeView.setTextColor(activeIconColor);
    }
    ImageView prevImageView = (ImageView) findViewById(R.id.prev);
    if(prevImageView != null) {
      prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImageView = (ImageView) findViewById(R.id.next);
    if(nextImageView != null) {
      nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if(shuffleImageView != null) {
      shuffleImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if(repeatImageView != null) {
      repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if(totalTimeView != null) {
      totalTimeView.setTextColor(activeIconColor);
    }
  }
  private void setAsSound(int itemIndex, int type) {
    // The checks run in order: external storage mounted, a playlist, a valid index, a non-live
    // item and, for ringtones only, phone service. Each failure shows a long toast and stops. The
    // work itself runs in SetRingtoneService, which reports RINGTONE_SET or ERROR to
    // SetRingtoneReceiver.
    String state = Environment.getExternalStorageState();
    if(Environment.MEDIA_MOUNTED.equals(state)) { // Check external storage.
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          if(item.source.isLive()) {
            // getSoundTypeName throws for any type other than the three RingtoneManager types,
            // which are the only ones the callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // Message about external storage being required.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  private void setCurrentTime(String time) {
    if(currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  private void playTrackAt(int index) {
    // The index is set on the playlist first, so the service receives the whole playlist with its
    // current index. trackList must be set, since its adapter is read without a check.
    if(playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem track = null;
    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    if(adapter != null) {
      track = (AudioItem)adapter.getItem(index);
    }
    // Nothing happens unless the adapter returns an item for the index and a service is connected.
    if(track != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // The play intent carries the track index, and the same intent is reused to bind when the
        // screen is not bound yet.
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio522574.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and take
        // the service's now-playing text.
        titleView = null;
        if(!serviceBound) {
          bindRequested = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }
  private static String getEventName() {
    // Gives audio_event.
    return "Audio".toLowerCase() + "_event";
  }
  private String getSoundTypeName(int type) {
    int nameId = 0;
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }
  private void setTrackTitle(String title) {
    // statusText keeps the text even when the view is missing. It is saved as StatusText and
    // compared with the no-track string to decide when the title may be replaced.
    statusText = title;
    if(titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if(titleView != null) {
      titleView.setText(title);
    }
  }
  private void expandPlaylist() {
    // Starts the EXPAND job with the four track resource arrays and the playlist file name. The
    // builder set as current playlist gets no tracks, only folder, modes and id.
    // SAVE_AFTER_EXPANDING asks the manager to write the result, and the refresh animation runs
    // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    Intent intent = new Intent("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522574_PlaylistManager.class);
    // Make sure the PlaylistManager has the current playlist info.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio522574/playlist_961748_847049_522574";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio522574_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522574_track_files);
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522574_track_titles);
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522574_track_descriptions);
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522574_track_types);
    String classPlaylistFilename = "Audio522574_playlist.json";
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", classPlaylistFilename);
    intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  private void refreshTrackList() {
    if(trackList == null) {
      return;
    }
    // The adapter is created on first use and afterwards only given the new playlist, so the
    // RecyclerView keeps its existing adapter.
    if(trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522574));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls to the row saved by savePlaybackState in this activity's private preferences, or to
    // 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if(prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if(playlist != null && audioService != null) {
      // An explicit track wins over the plain auto-play flag, which starts track 0.
      if(autoPlayTrack >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play interrupts the service only when it is stopped, or when it is paused on a
        // different playlist. Playback that is already running is left alone, and the pending
        // flags are cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else {
        if(autoPlayPending) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }
  private SharedPreferences getPrefs() {
    // Shuffle and repeat modes live in this named preferences file, while list position and player
    // state use getPreferences, which is keyed to this activity class.
    return getSharedPreferences("com.mivorio.dev847049.app961748.AudioActivity", Context.MODE_PRIVATE);
  }
  private Playlist.RepeatMode getRepeatMode() {
    // The preference is read first and defaults to OFF when the key is missing, so the playlist
    // and service fallbacks run only if getPrefs returns null. valueOf throws
    // IllegalArgumentException for a stored name that is not a RepeatMode constant.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }
  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if(prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if(shuffleMode == null) {
      if(playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if(audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }
  private void savePlaybackState() {
    // Saves the first fully visible row (or 0 when none is fully visible), together with the
    // playlist's state name and current index; onCreate and refreshTrackList read listIndex back.
    // Nothing is saved before the layout manager exists.
    if(layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if(ed != null) {
          ed.putInt("listIndex", listIndex);
          if(playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            int index = playlist.getCurrentIndex();
            ed.putInt("currentTrack", index);
          }
          ed.commit();
        }
      }
    }
  }
  private boolean isPlayingThisPlaylist() {
    // Compares playlists only, so it is also true while the service is paused or stopped on this
    // playlist, and false when either side is missing.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  private boolean canWriteSettings() {
    // Before API level M the write-settings permission is granted at install time, so there is
    // nothing to check at run time.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
    // false.
    TelephonyManager tMgr =(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  private void startRefreshAnimation() {
    // With the menu item present, the action view is expanded at once and the flag cleared; before
    // the menu exists the flag is set so onCreateOptionsMenu can expand it later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }
  private void resetPlaybackUi() {
    // Used for the Stopped state: the bar and the current time go back to zero, while the total
    // time stays as it was.
    if(seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshAnimating = false;
  }
  private void refreshPlaybackUi() {
    // The seek bar is looked up every time because onStop drops the cached one. When the service
    // is missing or holds another playlist, everything resets to zero and no track; otherwise the
    // bar is enabled and filled from the service.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(seekBar != null) {
      if(audioService == null || !isPlayingThisPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // The rows are redrawn as well, so they reflect the reset state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if(audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is no cached view, no status text, or only the
          // no-track text, so an error or now-playing text set by the receiver stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // A duration of -1 shows 0:00 as the total, while setMax above still received the raw
          // duration.
          int duration = audioService.getDuration();
          String totalTime = "0:00";
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          }
          setTotalTime(totalTime);
          // Starts the one-second polling of seekRunnable only while the service plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on every refresh. Only changes made by the user seek, and only
        // while the service still holds this playlist; the time label follows the thumb in both
        // cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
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
      }
    }
  }
  private void savePlaylist() {
    // The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
    // intent starts; the PLAYLIST_SAVED answer needs no handling in PlaylistManagerReceiver.
    Intent saveIntent = new Intent("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.action.SAVE", null, this, Audio522574_PlaylistManager.class);
    String classPlaylistFilename = "Audio522574_playlist.json";
    saveIntent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", classPlaylistFilename);
    Audio522574_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  private void startBlinking() {
    if(progressTicker != null) {
      progressTicker.start();
    }
  }
  private void stopBlinking() {
    // Needs currentTimeView to have been looked up. The view is made visible again, so stopping
    // during the hidden phase does not leave the time hidden.
    if(progressTicker != null && currentTimeView != null) {
      progressTicker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as -1, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    String event = getEventName();
    String activity = getActivityTitleForAnalytics();
  }
  @Override
  public void onItemContextMenu(ContextMenu menu, int position) {
    // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
    // share) and its item id is the track position, which onContextItemSelected decodes. The
    // ringtone entry appears only on a device with phone service.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio522574_activity_title);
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
    return parentChecker.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      // Request code 50 comes back from the write-settings screen. If the permission is now
      // granted, the stored request continues to the storage permission step; otherwise it is
      // dropped.
      case 50:
        if(canWriteSettings()) {
          /* Request the previous pending write permission. */
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      Intent intent = null;
      if(id == R.id.play) {
        // Play hands the whole playlist to the service and starts it at the playlist's current
        // index (0 without a playlist), with player type 0.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          intent = new Intent(audioService.getPlayAction(), null, Audio522574.this, audioService.getClass());
          int trackIndex = 0;
          if(playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
          startService(intent);
          String event = getEventName();
          String activity = getActivityTitleForAnalytics();
        }
      } else if(id == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, Audio522574.this, audioService.getClass());
          startService(intent);
        }
      } else if(id == R.id.stop) {
        if(audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, Audio522574.this, audioService.getClass());
          startService(intent);
        }
      } else if(id == R.id.prev) {
        // When the service holds this playlist, previous and next go to the service. Otherwise
        // they only move the selection in the screen's playlist and redraw the rows, without
        // starting playback.
        if(isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getPreviousAction(), null, Audio522574.this, audioService.getClass());
          startService(intent);
        } else {
          if(playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if(id == R.id.next) {
        if(isPlayingThisPlaylist()) {
          intent = new Intent(audioService.getNextAction(), null, Audio522574.this, audioService.getClass());
          startService(intent);
        } else {
          if(playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if(id == R.id.indicator_shuffle) {
        // Shuffle toggles between sequential and shuffle, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF, each with a toast naming the new mode. The current mode is
        // read from preferences.
        Playlist.ShuffleMode mode = getShuffleMode();
        if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if(id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();
        switch(mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the track position that onItemContextMenu stored, and the group id selects
    // the action.
    int position = item.getItemId();
    if (position != -1) {
      // Group 6 opens the track-info progress dialog, and the switch handles every other group.
      // Groups 1 to 3 need the write-settings permission first and then the storage permission,
      // with the request code equal to the group id.
      if (item.getGroupId() != 6) {
        switch (item.getGroupId()) {
          case 1:
            if (ringtoneMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(1, position);
              } else {
                requestWriteSettingsPermission(1, position);
              }
              return true;
            }
            break;
          case 2:
            if(notificationMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(2, position);
              } else {
                requestWriteSettingsPermission(2, position);
              }
              return true;
            }
            break;
          case 3:
            if(alarmMenuEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(3, position);
              } else {
                requestWriteSettingsPermission(3, position);
              }
              return true;
            }
            break;
          case 4:
            // Share builds the text with buildTrackText and falls back to the listening_to text
            // with the app name when that text is empty.
            if(shareMenuEnabled) {
              Intent shareIntent = null;
              if (playlist != null) {
                AudioItem current = (AudioItem) playlist.getItem(position);
                if(current != null) {
                  String trackText = buildTrackText(current);
                  if(trackText.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    trackText = getString(R.string.listening_to, appName);
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if(shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          // Groups 14 and 15 both play the track at the position.
          case 14:
          case 15: {
            playTrackAt(position);
            String event = getEventName();
            String activity = getActivityTitleForAnalytics();
            return true;
          }
          case 16:
            // Pause and stop act only when the service holds this playlist and the position is its
            // current track. Otherwise the case breaks and the method still returns true without
            // acting.
            if (audioService != null && playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio522574.this, audioService.getClass());
                startService(pauseIntent);
                return true;
              }
            }
            break;
          case 17:
            if (audioService != null && playlist != null) {
              if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio522574.this, audioService.getClass());
                startService(stopIntent);
                return true;
              }
            }
            break;
          case 18:
            if (audioService != null && playlist != null) {
              // Resetting a track's saved position sets its cache value to 0 and, for the current
              // track of this playlist, also seeks the service to 0. The rows are redrawn when
              // either happened and an adapter exists.
              boolean refresh = false;
              if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if(audioCacheService != null) {
                  audioCacheService.setItemValue(playlist.getUri(position), 0);
                }
                refresh = true;
              } else {
                if(audioCacheService != null) {
                  audioCacheService.setItemValue(playlist.getUri(position), 0);
                  refresh = true;
                }
              }
              if(refresh) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break;
          case 11:
            if(playlist != null) {
              AudioItem current = (AudioItem)playlist.getItem(position);
              if(current != null) {
                // Download-and-play applies only to cacheable, non-live items. The play request is
                // wrapped in a PendingIntent handed to the cache service as the autoplay action,
                // together with a nested PendingIntent that reloads this screen's playlist file.
                // IdGenerator.next gives each PendingIntent its own request code, so the system
                // does not treat them as the same PendingIntent.
                if(current.isCacheable() && !current.source.isLive()) {
                  int actionId = IdGenerator.next();
                  Playlist pl = playlist;
                  String title = current.title;
                  Intent intent = new Intent("com.mivorio.dev847049.app961748.audio.action.PLAY", null, this, AudioService.class);
                  intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", position);
                  intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                  if(pl != null) {
                    intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_ID", pl.id);
                  }
                  intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_MANAGER_PREFIX", Audio522574_PlaylistManager.getActionPrefix());
                  if(title != null && !title.isEmpty()) {
                    intent.putExtra("com.mivorio.dev847049.app961748.extra.TITLE", title);
                  }
                  Intent loadPlaylistIntent = Audio522574_PlaylistManager.createLoadIntent(this, "Audio522574_playlist.json");
                  intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this, actionId, intent, 0);
                  if(pendingIntent != null) {
                    // With the cache service connected, the download starts directly with
                    // streaming set to false. Otherwise a DOWNLOAD intent carries the uri, the
                    // autoplay flag and the PendingIntent.
                    if(audioCacheService != null) {
                      String uri = current.uri;
                      boolean streaming = false;
                      audioCacheService.startDownload(uri, streaming, true, pendingIntent);
                    } else {
                      Intent serviceIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", current.uri);
                      serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", true);
                      serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT", pendingIntent);
                      startService(serviceIntent);
                    }
                  } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                  String event = getEventName();
                  String activity = getActivityTitleForAnalytics();
                  return true;
                }
              }
            }
            break;
          case 12:
            if(playlist != null) {
              AudioItem current = (AudioItem)playlist.getItem(position);
              if(current != null) {
                // Download-only applies to the same items: it queues the uri in the connected
                // service, or sends DOWNLOAD with autoplay false.
                if(current.isCacheable() && !current.source.isLive()) {
                  if(audioCacheService != null) {
                    audioCacheService.enqueueDownload(current.uri);
                    return true;
                  } else {
                    Intent intent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", current.uri);
                    intent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                  }
                }
              }
            }
            break;
          case 13:
            if(playlist != null) {
              // Cancelling works only through a connected cache service; without one the method
              // ends in return true with nothing done.
              if(audioCacheService != null) {
                AudioItem current = (AudioItem) playlist.getItem(position);
                if (current != null) {
                  audioCacheService.cancelDownload(current.uri);
                  return true;
                }
              }
            }
            break;
          case 19:
            if(playlist != null) {
              AudioItem current = (AudioItem)playlist.getItem(position);
              if(current != null) {
                // Delete uses the connected service or, failing that, a DELETE intent with the
                // uri.
                if (audioCacheService != null) {
                  audioCacheService.deleteFile(current.uri);
                  return true;
                } else {
                  Intent intent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", current.uri);
                  startService(intent);
                  return true;
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
      } else {
        if(playlist != null) {
          AudioItem current = (AudioItem)playlist.getItem(position);
          if(current != null) {
            boolean streamItem = current.source.isLive();
            // The item is stored and the progress dialog shown; onPrepareDialog for id 3 then
            // starts the lookup for pendingItem.
            pendingItem = current;
            this.showDialog(3);
          }
        }
      }
      // Cases that break without acting still report the selection as handled; besides the default
      // case, only an item id of -1 goes to the superclass.
      return true;
    }
    return super.onContextItemSelected(item);
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio522574_activity_title);
    // The music controls stub is inflated before the control buttons are looked up.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if(musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View layout = musicControls.inflate();
      if (layout == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // trackList is used without a null check here and in later methods, so the layout must provide
    // R.id.recycler.
    trackList = (RecyclerView)findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);
    if(accentColor == -1) {
      accentColor = AppInfo.getAppNameResId(this);
    }
    boolean trackInfoPending = false;
    // Restores the track-info dialog state, the title, the refresh flags and the expandability of
    // a recreated screen. A saved pending item also counts as track info pending, which sets
    // maxAge below.
    if(savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(pendingItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setTrackTitle(statusText);
      }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    if(intent != null) {
      // Launch extras are read only on a fresh start, so rotating the screen does not replay the
      // auto-play.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // When the manager is already loading or expanding, no new job starts. Expandability is
    // recomputed only on a fresh start, the refresh animation resumes if an expand is running, and
    // the manager's broadcast later delivers the playlist.
    if(!Audio522574_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio522574_track_types, R.array.Audio522574_track_files);
      // A non-expandable playlist is built at once from the four resource arrays with the stored
      // modes and shown; an expandable one is loaded from its saved file.
      if(!playlistExpandable) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio522574/playlist_961748_847049_522574";
        builder = builder.addTracks(this, R.array.Audio522574_track_files, R.array.Audio522574_track_titles, R.array.Audio522574_track_descriptions, R.array.Audio522574_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshTrackList();
      } else {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; a screen restoring track info passes 0 instead.
        long maxAge = 86400000L;
        if(showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      }
    } else {
      if(savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio522574_track_types, R.array.Audio522574_track_files);
        needRefreshAction = playlistExpandable;
      }
      if(Audio522574_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if(display != null) {
      displayRotation = display.getRotation();
    }
    // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2:
        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset. OK and cancel both clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.audio_context_menu_track_info);
        builder.setView(trackInfoView);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
          }
        };
        builder.setPositiveButton(android.R.string.ok, listener);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        builder.setOnCancelListener(cancelListener);
        return builder.create();
      case 3:
        // Cancelling the progress dialog cancels a running lookup and removes the dialog, so the
        // next showDialog(3) builds a fresh one.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        DialogInterface.OnCancelListener pdcListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        };
        progressDialog.setOnCancelListener(pdcListener);
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share entry is pinned to the toolbar with its icon when shareMenuVisible is true, and
    // removed otherwise.
    if(shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if(item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh entry stays only when needRefreshAction is true, and a refresh requested before
    // the menu existed starts now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if(refreshAnimating) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.showBanner(this, adLayout);
  }
  @Override
  protected void onDestroy() {
    // Cancels the lookup and stops the ticker; unbinding and receivers are handled in onStop, and
    // only the service reference is dropped here.
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    progressTicker.stop();
    audioService = null;
    super.onDestroy();
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh:
        // Saves the list position before the expand replaces the playlist, so refreshTrackList can
        // scroll back to it.
        savePlaybackState();
        expandPlaylist();
        String event = getEventName();
        String activity = getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        // Scrolls to the index the service playlist reports as current, or shows a toast when the
        // service is not on this playlist or has no track.
        if (isPlayingThisPlaylist() && audioService.hasTrack())
          layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
        else
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The shuffle entries leave handled false, so the superclass also receives them after the
      // mode is set; the repeat entries count as handled only when there is a playlist.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share:
        // Share prefers the service's now-playing text and adds the uri of a remote item. Without
        // a service track, it builds the text from the playlist's current item, and with no text
        // at all it uses the app name.
        String trackText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            trackText = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (trackText.length() > 0) {
              trackText += " ";
            }
            trackText += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem current = playlist.getCurrentItem();
          trackText = buildTrackText(current);
        }
        Intent shareIntent = null;
        if (trackText.length() == 0) {
          String appName = AppInfo.getAppName(this, accentColor);
          trackText = getString(R.string.listening_to, appName);
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if(audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio522574.this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }
    if(!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and player state each time the screen leaves the foreground.
    savePlaybackState();
    retainedInstance = false;
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView = null;
    switch(id) {
      case 2:
        // Each section has a heading, a line and a text view, shown together when its text is
        // non-empty and hidden together otherwise. The title falls back to the no-title string.
        if(showingTrackInfo) {
          if (trackInfoView != null) {
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if(artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if(artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if(artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if(albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if(albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if(albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if(yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if(yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if(yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if(shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if(shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if(shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if(descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if(descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The saved scroll offset is applied in a posted runnable, so it runs after the
                  // new text is laid out.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if(descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
              }
              if(descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case 3:
        // Chooses the lookup by item type. A live stream runs ItemInfoTask only when isNewHtml
        // reports a new uri, and otherwise shows empty info at once. A packaged asset runs
        // AssetInfoTask on its file descriptor, and anything else runs RemoteMetadataTask on the
        // uri; each task is kept in trackInfoTask so it can be cancelled.
        AudioItem item = pendingItem;
        if(item != null) {
          boolean streamItem = item.source.isLive();
          if(streamItem) {
            boolean reload = isNewHtml(item.uri);
            if(reload) {
              pendingItem = item;
              ItemInfoTask.ResultListener callback = new Audio522574_ItemInfoListener(this, item);
              ItemInfoTask task = new ItemInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, TrackInfo.empty());
            }
          } else {
            pendingItem = item;
            InfoCallback callback = new Audio522574_TrackInfoCallback(this, item);
            if(item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              AssetFileDescriptor fd = null;
              try {
                String assetName = item.uri;
                // Asset names are relative to the playlist folder. With folder "f" and uri "a.mp3"
                // the asset opened is "f/a.mp3".
                // A dialog restored before the playlist is loaded again uses the screen's folder.
                String folder = playlist != null ? playlist.folder : "Audio522574/playlist_961748_847049_522574";
                if(folder != null && !"".equals(folder)) {
                  assetName = folder + "/" + assetName;
                }
                fd = getAssets().openFd(assetName);
                task.execute(fd);
              } catch(IOException e) {
                e.printStackTrace();
                // Clearing the task and pending item means a state save after this failure does
                // not record the lookup as still pending.
                trackInfoTask = null;
                pendingItem = null;
                if(mainHandler != null) {
                  mainHandler.post(new Audio522574_ShowEmptyInfoTask(this, item));
                }
              }
            } else {
              RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(item.uri);
            }
          }
        } else {
          // Nothing to look up, so dismiss the progress dialog with the failure toast.
          if(mainHandler != null) {
            mainHandler.post(new Audio522574_ShowInfoFailureTask(this));
          }
        }
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
    // is shown, so they follow changes made from the control buttons.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
      if(shuffleModeMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int modeId = R.id.shuffle_mode_on;
        if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
          modeId = R.id.shuffle_mode_off;
        }
        MenuItem modeItem = shuffleModeMenu.findItem(modeId);
        if(modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu repeatModeMenu = repeatItem.getSubMenu();
      if(repeatModeMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int modeId = R.id.repeat_mode_off;
        switch(mode) {
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = repeatModeMenu.findItem(modeId);
        if(modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 match those of requestStoragePermission: a grant applies the sound type to the
    // stored track, and a denial does nothing. The pending request is cleared for every code,
    // including codes passed to the superclass.
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist is refreshed on return. A last status of EXPANDED expands again,
    // SAVED reloads with a 24-hour limit, and any other status leaves the playlist as it is.
    if(playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio522574_PlaylistManager.readStatus(Audio522574.this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change recreation; onPause clears the flag again.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is written and onCreate falls back to 0.
    if(pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if(view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action only when no binding exists or is pending, then registers each
    // receiver once. The null checks keep a repeated onStart from registering twice, and onStop
    // reverses both.
    if(!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent audioServiceIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.START", null, this, AudioService.class);
      audioServiceIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
      bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if(audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("com.mivorio.dev847049.app961748.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    if(ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if(playlistReceiver == null) {
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_LOADED");
      receiverFilter.addAction("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      receiverFilter.addAction("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_SAVED");
      receiverFilter.addAction("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      receiverFilter.addAction("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
      }
    }
    // onStop leaves audioService in place, so until the new binding connects this refresh uses the
    // reference from the previous binding, or null on the first start.
    refreshPlaybackUi();
  }
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if(playlistExpandable && !Audio522574_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if(cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    // Unbinds whether the connection arrived or is still pending, then clears both flags so the
    // next onStart binds again.
    if(serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if(audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped so the next refresh looks them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  @Override
  protected void onToolbarSwatchReady(int colorWithAlpha, int colorWithoutAlpha) {
    // -1 means no swatch color. Otherwise the controls bar takes the color with alpha, and the
    // icons are recolored from the color without alpha; if that is -1, the icons fall back to the
    // toolbar theme.
    if(colorWithAlpha != -1) {
      toolbarColor = colorWithAlpha;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(colorWithoutAlpha);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  /**
   * Reconciles the cache records of the playlist's items with the files on storage and with
   * playback, off the main thread, and returns whether anything changed. onPostExecute redraws the
   * rows only for a true result in an uncancelled task. The loops check isCancelled before each
   * item, so the cancel in onStop ends them early.
   */
  final class CacheUpdateTask extends AsyncTask {
    Audio522574 owner;

    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean changed = false;
      if (owner.playlist != null && owner.audioCacheService != null) {
        boolean cacheAllowed = CachePolicy.isStorageAvailable();
        boolean downloadAllowed = CachePolicy.isDownloadAllowed();
        if (owner.audioService != null) {
          boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem current = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          for (int i = 0; i < count; ++i) {
            if (this.isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean sameTrack = item.isSameItem(current);
              // For a downloaded item, a cached flag is cleared when the file is missing or
              // storage is unavailable. An unflagged item in DOWNLOADED state is flagged when its
              // file exists and reset to NONE when it does not.
              if (owner.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean qualityOk = false;
                  if (cacheAllowed && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                    File cacheFile = new File(owner.audioCacheService.getCachePath(cacheItem.path));
                    if (cacheFile.exists()) {
                      qualityOk = true;
                    }
                  }
                  if (!qualityOk) {
                    owner.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else {
                  CacheItem.CacheState status = cacheItem.state;
                  if (status == CacheItem.CacheState.DOWNLOADED) {
                    boolean qualityOk = false;
                    if (cacheAllowed && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                      File cacheFile = new File(owner.audioCacheService.getCachePath(cacheItem.path));
                      if (cacheFile.exists()) {
                        qualityOk = true;
                      }
                    }
                    if (qualityOk) {
                      owner.audioCacheService.setItemFlag(uri, true);
                    } else {
                      owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                // The state read before those updates decides the rest. Queued items are queued
                // again when downloads are allowed, and PLAYING or STREAMING items that are not
                // the service's current track on this playlist become STOPPED.
                CacheItem.CacheState status = cacheItem.state;
                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    owner.audioCacheService.enqueueDownload(item.uri);
                  }
                } else {
                  if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                    if (!samePlaylist || !sameTrack) {
                      owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }
              // The service's current track on this playlist gets STREAMING, PLAYING or PAUSED
              // from the service state; a stopped service leaves that item's state alone.
              if (samePlaylist) {
                if (sameTrack) {
                  if (owner.audioService.isPlaying()) {
                    if (owner.audioService.isStreaming()) {
                      owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    } else {
                      owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    }
                    changed = true;
                  } else if (owner.audioService.isPaused()) {
                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a playback service only the file checks run.
          int count = owner.playlist.size();
          for(int i = 0; i < count; ++i) {
            if(this.isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if(item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  boolean qualityOk = false;
                  if (cacheAllowed && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                    File cacheFile = new File(owner.audioCacheService.getCachePath(cacheItem.path));
                    if (cacheFile.exists()) {
                      qualityOk = true;
                    }
                  }
                  if(!qualityOk) {
                    owner.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else {
                  CacheItem.CacheState status = cacheItem.state;
                  if (status == CacheItem.CacheState.DOWNLOADED) {
                    boolean qualityOk = false;
                    if (cacheAllowed && owner.audioCacheService != null && cacheItem.path != null && cacheItem.path.length() > 0) {
                      File cacheFile = new File(owner.audioCacheService.getCachePath(cacheItem.path));
                      if (cacheFile.exists()) {
                        qualityOk = true;
                      }
                    }
                    if (qualityOk) {
                      owner.audioCacheService.setItemFlag(uri, true);
                    } else {
                      owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      } else {
        if (owner.playlist != null) {
          AudioCacheService service = owner.audioCacheService;
        }
      }
      return new Boolean(changed);
    }
    @Override
    protected final void onCancelled() {
    }
    @Override
    protected final void onPostExecute(Object o) {
      // The Boolean returned by doInBackground decides whether to redraw.
      Boolean changed = (Boolean)o;
      if(!this.isCancelled() && changed) {
        if(owner.trackList != null) {
          RecyclerView.Adapter adapter = owner.trackList.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  /**
   * Registered in onStart and unregistered in onStop, so manager broadcasts sent while the screen
   * is stopped do not reach it.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playlistChanged is computed against the old playlist before it is replaced. It is true
        // when a service exists and holds no playlist or the same one as this screen. A missing
        // service gives false, so the later setPlaylist call on audioService runs only when there
        // is a service.
        boolean playlistChanged = true;
        if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistChanged = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio522574_PlaylistManager.getCurrentPlaylist();
        if(newPlaylist != null) {
          playlist = newPlaylist;
          // The stored modes are read before the swap and applied to the new playlist, so a loaded
          // file does not change the shuffle and repeat choice.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A loaded playlist is saved again, and a service paused on this playlist restarts the
          // blinking time.
          savePlaylist();
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the playlist is built by expanding the resources.
        expandPlaylist();
      } else if("com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The expand result is installed like a loaded one, but it is not saved here because the
        // expand intent asked the manager to save; the refresh animation then stops.
        boolean playlistChanged = true;
        if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          playlistChanged = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio522574_PlaylistManager.getCurrentPlaylist();
        if(newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if(!"com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev847049.app961748.Audio522574.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS");
        if(status != null) {
          switch(PlaylistStatus.valueOf(status)) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else {
        if("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR".equals(action)) {
        }
      }
    }
  }
  /**
   * Registered for the service's five local broadcasts between onStart and onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored while the service holds another playlist, so playback of that
      // playlist does not change these controls.
      if(!isPlayingThisPlaylist()) {
        return;
      }
      if("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
        // valueOf needs the exact name of a PlaybackState constant in the STATE extra.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch(playbackState) {
          // Preparing shows the new title and the pause button and resets the time. Stopped resets
          // the bar and clears the title unless it already shows the no-track text. Playing runs a
          // full refresh, and Paused shows play and starts blinking. The rows are redrawn after
          // each state broadcast for this playlist.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetPlaybackUi();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED".equals(action)) {
        if(seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev847049.app961748.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text shows the no-track string. When the service is stopped and a
        // real title is on screen, the new text is blanked instead.
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
      } else if("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED".equals(action)) {
        // Ignore track changed updates.
      } else if("com.mivorio.dev847049.app961748.broadcast.ERROR".equals(action)) {
        // An error message from the service replaces the title; a missing message leaves the title
        // as it is.
        String message = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE");
        if(message != null) {
          setTrackTitle(message);
        }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
