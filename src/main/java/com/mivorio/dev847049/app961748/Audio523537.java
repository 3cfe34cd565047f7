/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound AudioService that does the actual playback. The list is either built directly
 * from resource arrays or loaded and expanded by the Audio523537_PlaylistManager service, which
 * reports back through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver
 * and the self-rescheduling progressUpdater keep the seek bar, time labels and title in step with
 * the service. onStart binds the service and registers every receiver, and onStop unbinds and
 * unregisters them, so all service-dependent code checks audioService for null first. Shuffle and
 * repeat choices are persisted in shared preferences and copied onto both the screen's list and
 * the service's list. A per-track context menu sets sounds through a permission flow, shares,
 * downloads or shows a metadata dialog filled by background tasks.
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
 * Listens to its own control buttons, to row clicks from PlaylistAdapter, and builds each row's
 * context menu when the adapter asks; the adapter receives this activity for all three roles in
 * refreshPlaylistView.
 */
public class Audio523537 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable is its
     * only user here and always passes "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo relies on this to touch views from task callbacks.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the list is
     * expandable and is saved and restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once the item is found, and stopRefreshSpinner clears the request.
     */
    private boolean startProgressOnReady;
    /**
     * Result of Playlist.isExpandable on the track arrays; when true, onRestart reloads or
     * re-expands the list and onStop saves it through the manager service.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private AudioCacheManager cacheServiceLink;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; it is saved
     * with the instance state and compared with the no_track string to decide whether the title
     * may be replaced.
     */
    private String statusText;
    /**
     * Views below are looked up lazily on first use; titleView and seekBar are dropped in onStop
     * and playTrack clears titleView, so the next use finds them again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row it applies to, kept
     * across the rationale dialog, the system permission prompt and the write-settings screen; -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * One toast is reused by showToast so that quick successive messages replace each other
     * instead of queueing.
     */
    private Toast toast = null;
    /**
     * Tints used by applyColorScheme and by the shuffle and repeat indicators; primary marks an
     * active mode and secondary an inactive one.
     */
    private int primaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;
    private int secondaryColor = ThemeUtils.DEFAULT_TEXT_COLOR;

    /**
     * Row index taken from the launch intent's AutoPlayTrack extra on a fresh start, -1 when none;
     * it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of row 0 on a fresh launch that did not come from a notification. Both
     * fields are consumed by whichever of onServiceConnected or refreshPlaylistView first runs
     * with a list and a service.
     */
    private boolean autoPlayPending;

    /**
     * Null until onServiceConnected; cleared again in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, which keeps one binding at a time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheServiceConnection; the cache actions below fall back to starting
     * AudioCacheService with intents whenever this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each flag gates one context menu entry both when the menu is built and when an entry is
     * chosen; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean titleVisible = false;
    /**
     * The screen's list. onServiceConnected may replace it with the service's own instance when
     * both hold the same list, after which changes through either field reach the same object.
     */
    private Playlist playlist;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is also
     * how onStart avoids registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each tick shows or hides the current-time label and flips the flag, so the label blinks
     * while playback is paused; stopProgressBlink stops it and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then posts itself again after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop.
     * updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop also ends once the service reference is gone.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // getPosition returns -1 when no position is known, and the label then reads 0:00.
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Resource id of the app name, resolved once in onCreate and used by the share text when a
     * track gives no description.
     */
    int appNameResId = -1;
    /**
     * Returned as the analytics activity type and used to build the event name.
     */
    static final String EVENT_TAG = "Audio";
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Marks the return from the system write-settings screen in onActivityResult; it differs from
     * the codes 1 to 3 used for the storage permission request.
     */
    private static final int WriteSettingsRequestCode = 50;

    /**
     * Lower-cases the tag and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return EVENT_TAG.toLowerCase() + "_event";
    }

    /**
     * Builds the share text. The title is followed by artist, album and year in parentheses,
     * then by the uri for remote items. For example, title "Song", artist "A" and year "Y"
     * give "Song (A, Y)". Without a title the uri alone is used.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackName = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String shoutcast = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasShoutcastMeta = shoutcast != null && shoutcast.length() > 0;

                String title = audioItem.title;

                // Parentheses are added only when at least one of artist, album and year is
                // non-empty, and each present field is joined by ", "; with only album "B" the
                // result is "Song (B)", and with none of them it stays "Song".
                boolean useMeta = hasArtist || hasAlbum || hasShoutcastMeta;
                if (useMeta) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasShoutcastMeta) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasShoutcastMeta) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcastMeta) {
                        title += shoutcast;
                    }

                    title += ")";
                }

                // For a remote item the uri follows after one space, so title "Song", artist "A"
                // and uri u give "Song (A) u".
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                trackName = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackName = audioItem.uri;
            }
        }

        // An empty name stays empty, so callers fall back to the app name.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * Records the pending pair first because the dialog callbacks and onRequestPermissionsResult
     * run later and read it from the fields. Without storage permission it either explains and
     * asks, or asks the system directly; with the permission it calls setAsSound at once. Codes 1,
     * 2 and 3 map to ringtone, notification and alarm here and again in
     * onRequestPermissionsResult, so the three places must stay in step.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system says an explanation is due;
            // otherwise the request goes straight to the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Reads pendingRequestCode rather than the parameter
                                            // because the click arrives after this method has
                                            // returned.
                                            ActivityCompat.requestPermissions(Audio523537.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel and any other button clear the pending pair, so a
                                        // later result cannot act on a stale row.
                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer comes back to onRequestPermissionsResult with the same code, which
                // then uses pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set immediately for the given type.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after direct use so a later onActivityResult finds nothing to resume.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, and on OK opens the system screen that lets this app change system
     * settings. onActivityResult receives the return under WriteSettingsRequestCode and resumes
     * with setSoundWithPermission, using the pair stored here; cancel or the negative button
     * clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings screen directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev847049.app961748"));
                                startActivityForResult(intent, WriteSettingsRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager service to load the saved json list. maxAgeMillisecs is 86400000 ms (24
     * hours) from onCreate and onRestart, or 0 from onCreate when a track info dialog is being
     * restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.action.LOAD", null,
                this, Audio523537_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523537_playlist.json");
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds a list with only folder, modes and id and hands it to the manager as its current list
     * before sending the EXPAND action with the four resource array ids. The manager saves after
     * expanding and broadcasts PLAYLIST_EXPANDED, whose handler adopts the result and stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio523537_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio523537/playlist_961748_847049_523537";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The class name is given as the id on every build path in this class.
        builder.id = this.getClass().getName();
        Audio523537_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio523537_track_files);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio523537_track_titles);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio523537_track_descriptions);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio523537_track_types);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523537_playlist.json");
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its list, then scrolls to the
     * row saved by savePlaylistState. If a service is connected, it finally starts any requested
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio523537));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from the named file returned by
        // getPrefs, and holds the scroll row written by savePlaylistState.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play starts a track only if the service is stopped, or is paused on a
                // list with different tracks. A service paused on this same list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do.
                return;
            }

            // Cleared so that later refreshes, such as after an expand, do not start playback
            // again.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the per-activity
     * file used for the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev847049.app961748.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Parses the stored enum name, defaulting to OFF when the key is absent. Only when no
     * preferences object is available does it fall back to the list's mode, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme for shuffle, stored under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The caller's flag is combined with isPlaylistPlaying, so while the service holds another
     * list the play button shows; exactly one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no color was supplied: the toolbar theme's text color is used when the theme
     * attribute resolves, otherwise the previous primaryColor stays. The secondary color is
     * derived from the theme and the primary, or equals the primary when no theme resolves.
     * Transport icons and time labels take the primary tint, the shuffle and repeat indicators the
     * secondary; updateRepeatIcon and updateShuffleIcon later retint those two by mode.
     */
    private void applyColorScheme(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                newPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
                primaryColor = newPrimaryColor;
            }
        } else {
            primaryColor = newPrimaryColor;
        }

        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Refuses when external storage is not mounted, when the row is invalid, when the item is a
     * live stream, or when a ringtone is asked for on a device without telephony; each refusal
     * shows a toast naming the sound type. Otherwise SetRingtoneService receives the item, the
     * list folder and the RingtoneManager type, and reports through broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int item, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(item)) {
                audioItem = playlist.getItem(item);
            }

            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 this permission is granted at install time, so only newer releases need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a phone type of NONE counts as
     * no telephony. It hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Resolves the record's path through the cache service and checks that the file is present;
     * false without a cache service or with a null or empty path.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, and persists it
     * with commit, which writes synchronously on the calling thread before returning. Menu callers
     * pass null text, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE reshuffles the local list. The service's list gets the mode too, but is reshuffled
     * only when there is no local list or hasSameOrder reports a different order. Switching to
     * SEQUENTIAL only stores the mode and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat drawable with the secondary tint, ONE_TRACK the repeat-one
     * drawable with the primary tint, and ALL_TRACKS the plain drawable with the primary tint
     * applied last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        int color;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                // Any other value gets the plain drawable and secondary tint and returns here,
                // skipping the common tint below.
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and changes only the tint to primary; SEQUENTIAL sets the
     * shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        int color;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state and current index. onPause and the refresh option call it;
     * refreshPlaylistView later reads the row back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same list as this screen, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the view up on first use and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise leaves a request that
     * onCreateOptionsMenu honours.
     */
    private void startRefreshSpinner() {
        boolean needsUpdate = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsUpdate = false;
        }

        startProgressOnReady = needsUpdate;
    }

    /**
     * Also drops any request still waiting for the menu to be created.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressOnReady = false;
    }

    /**
     * Null or empty text shows nothing; otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text can still be saved and
     * restored later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Acts only when the time label is known, and forces it visible so it is not left hidden in
     * the middle of a blink.
     */
    private void stopProgressBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again on each call. When the service holds this list, it enables
     * seeking, sets the range to the track duration, refreshes times and title, and restarts the
     * progress loop if playing; otherwise it resets every control to the no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so
                    // an error or status text already on screen stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration -1 means unknown and shows 0:00; a known value such as 245000 ms is
                    // formatted by TimeFormatter.
                    currentTime = audioService.getDuration();
                    if (currentTime != -1) {
                        setTotalTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the one-second progress loop; if it is not playing, no loop is
                    // posted.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from setProgress calls made by the updater and
                        // receivers, so only user drags seek the service, and only while it holds
                        // this list.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // Rows are redrawn because the service no longer holds this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current list as the manager's current list and asks the manager to save it to
     * the json file. onStop calls it for expandable lists, and the PLAYLIST_LOADED handler does
     * after adopting a loaded list.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.action.SAVE", null,
                this, Audio523537_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev847049.app961748.PlaylistManager.extra.FILENAME", "Audio523537_playlist.json");
        Audio523537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both callers assign playlist before calling, so newPlaylist and playlist are the
                // same object here. When the service list does not match it and is not the same
                // list either, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's index is kept when its item there is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item, then by uri. For example, current item with uri u found at row 5
                    // gives index 5; -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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

                // The new list takes over the service's playback state so both report the same
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached as well when the service had no list at all, which then simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the local current index, then fetches the row through the adapter; with no adapter or
     * item, or no service, nothing else happens. Otherwise the service gets this list with
     * auto-play off and a PLAY action for the row.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropped so the next title update looks the view up again.
                titleView = null;

                // If not yet bound, the play intent itself is used to bind, and onServiceConnected
                // refreshes the UI; a bound service is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(TrackInfoMenuGroupId, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(RingtoneMenuGroupId, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(NotificationMenuGroupId, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(AlarmMenuGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(ShareMenuGroupId, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The screen's list is handed to the service first, so play always starts on
                    // this list even if the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev: {
                if (isPlaylistPlaying()) {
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
                break;
            }

            case R.id.next: {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle:
                // The choice is based on the persisted mode, so the toggle follows what the
                // preferences hold rather than the list object.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; from ONE_TRACK a tap
                // selects ALL_TRACKS with the repeating_all_songs toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Group ids of the row context menu; each selects one branch of onContextItemSelected, while
     * the item id carries the row.
     */
    private static final int RingtoneMenuGroupId = 1;
    private static final int NotificationMenuGroupId = 2;
    private static final int AlarmMenuGroupId = 3;
    private static final int ShareMenuGroupId = 4;
    private static final int TrackInfoMenuGroupId = 6;
    private static final int DownloadMenuGroupId = 11;
    private static final int QueueMenuGroupId = 12;
    private static final int CancelMenuGroupId = 13;
    private static final int PlayFromBeginningMenuGroupId = 14;
    private static final int PlayNowMenuGroupId = 15;
    private static final int PauseTrackMenuGroupId = 16;
    private static final int StopTrackMenuGroupId = 17;
    private static final int MarkAsListenedMenuGroupId = 18;
    private static final int DeleteFromCacheMenuGroupId = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TrackInfoMenuGroupId:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();

                        // The item is stored before the progress dialog opens because
                        // onPrepareDialog for MetadataDialog reads it to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(MetadataDialog);
                    }
                }
                break;

            case RingtoneMenuGroupId:
                if (ringtoneMenuEnabled) {
                    // Where system settings cannot yet be written, that permission is requested
                    // first; onActivityResult then continues with the storage permission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case NotificationMenuGroupId:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case AlarmMenuGroupId:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case ShareMenuGroupId:
                if (shareMenuEnabled) {
                    Intent emailIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String body = describeTrack(selectedItem);
                            // An empty description falls back to the listening_to text with the
                            // app name.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (emailIntent != null) {
                        startActivity(emailIntent);
                    }
                }
                break;

            case DownloadMenuGroupId:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Builds a PendingIntent that plays this row once its download finishes.
                        // Distinct request codes from IdGenerator keep it, and the nested load
                        // intent, from being matched to and replacing earlier pending intents for
                        // the same service.
                        int autoPlayIntentRequestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev847049.app961748.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio523537_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev847049.app961748.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent;
                        loadIntent = Audio523537_PlaylistManager.createLoadIntent(this,
                                "Audio523537_playlist.json");
                        // The play intent also carries a PendingIntent for the manager's load of
                        // the same json file.
                        playIntent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                autoPlayIntentRequestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                            // set.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case QueueMenuGroupId:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same eligibility as a download, but queued with no follow-up playback.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case CancelMenuGroupId:
                // Cancelling needs a connected cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PlayFromBeginningMenuGroupId:
            case PlayNowMenuGroupId:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PauseTrackMenuGroupId:
                // Pause acts only when the service holds this list and the row is its current
                // track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        String action = audioService.getPauseAction();
                        Intent audioIntent = new Intent(action, null,
                                this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

            case StopTrackMenuGroupId:
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        String action = audioService.getStopAction();
                        Intent audioIntent = new Intent(action, null,
                                this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;

            case MarkAsListenedMenuGroupId:
                // For the service's current track the position is also reset to 0. The cache value
                // for the row's uri is set to 0 whenever a cache service is connected, and the
                // rows are redrawn.
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    boolean updateView = false;

                    if (isSameList) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getUri(position), 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getUri(position), 0);
                        updateView = true;
                    }

                    if (updateView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case DeleteFromCacheMenuGroupId:
                // Deletes through the connected cache service, or sends a DELETE intent for the
                // uri when none is connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);

                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev847049.app961748.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_TAG;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523537_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(bodyColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Always checks against the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WriteSettingsRequestCode) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523537_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of taking an
            // id from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isFromNotification = false;

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // A non-null bundle means the activity is being recreated, which disables auto-play below.
        boolean saveState = savedInstanceState != null;
        boolean trackInfoPending = false;

        if (saveState) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a metadata fetch was running, so the track info dialog
            // counts as pending.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation after rotation does
            // not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not from a notification asks for row 0; recreation or a notification
        // launch leaves playback as it is.
        autoPlayPending = (saveState || isFromNotification) ? false : true;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list, and only the flags are restored here.
        boolean isExpanding = Audio523537_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio523537_track_types,
                    R.array.Audio523537_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 86400000 ms is 24 hours; while a track info dialog is shown or pending, 0 is
                // passed instead.
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillisecs = 0;
                }

                startPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder must match the one used in expandPlaylist so both paths refer to
                // the same cached list.
                builder.folder = "Audio523537/playlist_961748_847049_523537";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio523537_track_files,
                        R.array.Audio523537_track_titles, R.array.Audio523537_track_descriptions,
                        R.array.Audio523537_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.id = this.getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (!saveState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio523537_track_types,
                        R.array.Audio523537_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio523537_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColorScheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio523537_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev847049.app961748.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcasts from the service; AudioServiceReceiver ignores them unless the
            // service holds this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev847049.app961748.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio523537_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding is released whether or not it has connected. Both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that after a restart these views are looked up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        blinker.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null value different from lastBadHtml; for a live item whose uri equals
     * lastBadHtml, MetadataDialog shows empty info without fetching.
     */
    private boolean hasNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Receives fetch results and posts the work to the main thread. It removes the progress
     * dialog, fills the info fields from the item and any metadata, and opens the track info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(MetadataDialog);

                    String title = "";

                    // TrackInfo.empty() is a sentinel compared by identity. It and null both mean
                    // no metadata, and only the item title and description are shown.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        title = item.title;
                        // Title and description are joined by two line separators, so "Song" with
                        // description "Live set" shows as two paragraphs.
                        if (trackInfo.getDescription().length() > 0) {
                            title += newLine + newLine + trackInfo.getDescription();
                        }
                        infoTitle = title;

                        // A non-zero streamStatus shows the online text; listener counts and
                        // bitrate follow on separate lines.
                        title = getString(trackInfo.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        title += newLine + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        title += newLine + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);
                        title += newLine + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        title += newLine + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);

                        infoShoutcast = title;
                    } else {
                        // No track metadata.
                        title = item.title;
                        infoTitle = title;

                        title = "";
                        infoShoutcast = title;
                    }

                    // Artist, album and year are cleared on both paths, so those dialog sections
                    // stay hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // Resets the scroll so a newly opened dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialog);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TrackInfoDialog = 2;
    private static final int MetadataDialog = 3;

    /**
     * At most one fetch is tracked; progress dialog cancel and onDestroy cancel it.
     */
    LoadTask metadataTask;
    /**
     * Item whose metadata is being fetched; saved with the instance state so a recreated activity
     * knows a fetch was pending.
     */
    AudioItem pendingItem;

    /**
     * Texts shown in the track info dialog; a null or empty field hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * volatile, so a write from any thread is visible to the main thread's hasNewHtml checks.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TrackInfoDialog:
                // Nothing to fill after the dialog was closed or before its view was inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView tv;
                View v;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead.
                    String text = (infoTitle != null && infoTitle.length() > 0) ? infoTitle :
                            getString(R.string.track_has_no_title);
                    tv.setText(text);
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text of a section are shown or hidden together; the
                // same pattern repeats for each section below.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; a
                        // ScrollView clamps scrollTo to its content size, so scrolling earlier
                        // could stop short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case MetadataDialog:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried by uri unless that uri equals lastBadHtml, in which
                    // case empty info is shown at once.
                    if (item.source.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            String html = item.uri;
                            pendingItem = item;
                            metadataTask = new ItemInfoTask(new ItemInfoListener(this, item));
                            ((ItemInfoTask) metadataTask).execute(html);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback callback = new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            metadataTask = new AssetInfoTask(callback);
                            try {
                                String audioPath = item.uri;
                                // A dialog restored before the playlist is loaded again uses
                                // the screen's folder.
                                String folderPath =
                                        playlist != null ? playlist.folder : "Audio523537/playlist_961748_847049_523537";
                                if (folderPath != null && !"".equals(folderPath)) {
                                    // The folder prefixes the uri, so folder "F" and uri "track1"
                                    // open the asset "F/track1".
                                    audioPath = folderPath + "/" + audioPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioPath);
                                ((AssetInfoTask) metadataTask).execute(afd);

                            } catch (IOException ex) {
                                // When the asset cannot be opened, the fetch state is cleared, a
                                // toast is shown, and empty info is posted so the progress dialog
                                // gets replaced.
                                ex.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    final AudioItem msgItem = item;
                                    Toast.makeText(this, R.string.msg_unable_to_get_metadata, Toast.LENGTH_LONG).show();
                                    handler.post(new ShowEmptyInfoTask(this, msgItem));
                                }
                            }
                        } else {
                            metadataTask = new RemoteMetadataTask(callback);
                            ((RemoteMetadataTask) metadataTask).execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a failed restore, a failure task is
                    // posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new ShowInfoFailureTask(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TrackInfoDialog:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case MetadataDialog:
                ProgressDialog dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(MetadataDialog);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem;

                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the service list's current index, which matches this screen's rows
                // because isPlaylistPlaying holds.
                if (isPlaylistPlaying() && audioService.hasTrack())
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                String body = "";

                // Now-playing text "X" from a remote item with uri u gives the listening_to text
                // for "X" followed by a space and u; the placeholder no_track text is never
                // shared.
                if (audioService != null && audioService.hasTrack()) {
                    String shareText = audioService.getNowPlayingText();
                    if (shareText != null && shareText.length() > 0 &&
                            !shareText.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, shareText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (body.length() > 0) {
                                body += " ";
                            }

                            body += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        body = describeTrack(currentItem);
                    }
                }

                if (body.length() == 0) {
                    body = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On connect it takes the service from the binder, refreshes the UI, starts the blinker if
     * paused on this list, and reconciles lists: an empty service list receives ours, the same
     * list makes this screen adopt the service's instance, a different list is left alone. Pending
     * auto-play then starts and the indicators are redrawn.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            Playlist servicePlaylist;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here both fields refer to one object, so index and mode changes made
                    // through either are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; serviceBinding stays set, so onStop still unbinds
            // and onStart binds again only after that.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // switchFile runs before mergeAndDelete, which receives this screen's own cache file
            // name.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio523537_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceLink = null;
        }
    };

    /**
     * Registered in onStart for the set-ringtone result and error broadcasts; both branches
     * currently leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847049.app961748.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev847049.app961748.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to manager broadcasts: a loaded or expanded list becomes the screen's list with the
     * saved modes and is synced to the service; a failed load falls back to expanding; an expand
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isMatchingPlaylist;
                // Computed before playlist is replaced, so it compares the service's list with the
                // list that was on screen.
                isMatchingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                loadedPlaylist = Audio523537_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list is saved back through the manager after being adopted.
                    savePlaylistToService();

                    if (isMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isMatchingPlaylist;
                isMatchingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                loadedPlaylist = Audio523537_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isMatchingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not an expanded list arrived.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev847049.app961748.Audio523537.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev847049.app961748.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Saving and loading errors change nothing on screen; only an expand error
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback broadcasts; everything is ignored while the service holds
     * a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev847049.app961748.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.STATE");
                intent.getIntExtra("com.mivorio.dev847049.app961748.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title with the pause button and rewinds the progress
                    // to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress loop.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    // A paused track is marked by blinking the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopProgressBlink();

                        // A stopped track clears the title unless the no_track placeholder is
                        // already shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev847049.app961748.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev847049.app961748.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev847049.app961748.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // stopped, with a title other than the placeholder on screen, is replaced by an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev847049.app961748.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev847049.app961748.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the list that reconciles cache records with files on disk and with the
     * service's playback, and reports whether any record changed. The activity field must be set
     * before execute because doInBackground reads the list and services through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio523537 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // Policy flags: whether storage allows cached files, and whether queued downloads
                // may be resumed.
                boolean cacheAllowed = CachePolicy.isStorageAvailable();
                boolean autoQueue = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isServiceList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item stands in for its current
                    // item.
                    AudioItem serviceItem = isServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isServiceItem = audioItem.isSameItem(serviceItem);

                            if (activity.cacheService.isDownloaded(audioUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUri);

                                // A record marked cached loses the mark when storage is not
                                // allowed or its file is missing; a DOWNLOADED record without the
                                // mark gains it if the file exists, otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setItemFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.path)) {
                                        activity.cacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records are queued again when downloads are allowed;
                                // PLAYING or STREAMING records for rows the service is not playing
                                // become STOPPED.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isServiceList || !isServiceItem)) {
                                    activity.cacheService.setItemStatus(audioUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current row takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change in any other state.
                            if (isServiceList && isServiceItem) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(audioUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; rows without a
                    // downloaded record are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.cachedFileExists(cacheItem.path)) {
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

            Boolean result = changed;
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the views; otherwise the rows are redrawn only when
            // some record changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
