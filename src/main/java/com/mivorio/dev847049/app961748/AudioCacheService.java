/*
 * Keeps the in-memory cache map for the selected cache file and runs the helper services around
 * it. Callers use the binder or intents to start downloads, switch files and query items.
 * AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater are started here, and
 * their local broadcasts come back to the four inner receivers, which update cacheMap and send
 * this service's own broadcasts. Maps reach the helpers by name through the static caches map.
 * Shared state (cacheMap, currentFilename, pendingDownloads, activeDownloads, and the saving and
 * loading names) allows one save and one load at a time. onCreate must run before anything
 * broadcasts, since it sets broadcastManager.
 */
package com.mivorio.dev847049.app961748;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service, driven by onStartCommand actions, and as a bound
 * AudioCacheManager. All callbacks run through local broadcasts, so the state below is changed
 * only from this service's own callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    // Static cache maps, keyed by cache file name.
    private static Map<String, AudioCacheMap> caches;
    /**
     * Shares a map by cache file name with the helper services, which get only the name in their
     * intents. An empty or null name is ignored, and a null map removes the entry. The backing
     * ConcurrentHashMap is created on first use.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (map != null) caches.put(filename, map);
        else                    caches.remove(filename);
    }
    /**
     * Returns null for an empty name, before the first putMap, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0 || caches == null) return null;
        return caches.get(filename);
    }

    private String currentFilename = "";
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Turns delete results reported by an AudioCacheMap into a DELETED broadcast on success, or an
     * ERROR broadcast whose message includes the path on failure.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Replaced in onCreate if it is null or the EMPTY sentinel, and there it also gets
     * itemListener; switchTo and the loader receiver swap it for other maps later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each item status change in the current map comes through here. It stamps lastChangeTime,
     * which hasChanges compares with lastSaveTime, so any status change marks the map as needing a
     * save. It then sends STATUS_CHANGE with the enum constant name and the key, and forwards the
     * change to statusListener if one is set.
     */
    private AudioCacheManager.StatusListener itemListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(STATUS_EXTRA, status.name());
            statusIntent.putExtra(ACTION_FILE_EXTRA, key);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Both are System.currentTimeMillis values and both start at 0, so hasChanges stays false
     * until the first status change.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Used when the last active download ends and in onDestroy. It writes the current map under
     * currentFilename only if something changed since the last completed save.
     */
    private void saveCurrent() {
        if (!hasChanges()) return;
        startSaver(currentFilename, cacheMap);
    }

    /**
     * Example: a save started at 900 completes, so lastSaveTime is 900. A change stamped at 1000
     * leaves this true, and the next saveCurrent writes again.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Records under "notfound_" plus the name in the private "AudioCacheService" preferences;
     * mergeAndDelete reads this flag and then skips the name for good. An empty name records
     * nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_"+fileName, true);
        editor.apply();
    }

    /**
     * Name of the save now running, or "" when none is running. startSaver refuses to start a
     * second save under the same name while it is set. The saver receiver only accepts results
     * whose name matches it and clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /** When the save in flight started; a change after it is still due once the save ends. */
    private long savingStartTime;
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Registers the map in the static caches first, because the intent carries only the file name
     * and AudioCacheSaver looks the map up by it. If a save for a different name starts while
     * another runs, savingFilename moves to the new name, and the earlier save's result no longer
     * matches in the receiver. savingStartTime is taken here, before the save begins, so that
     * changes made during the save still count afterwards.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) return;
        if (filename.equals(savingFilename)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putMap(filename, map);
        saverIntent.putExtra("com.mivorio.dev847049.app961748.extra.FILENAME", filename);
        savingFilename = filename;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * If no map is registered for the name, installs a fresh empty map, registers it and starts
     * loading the file; the LOADED broadcast later calls this again with merge true. If a map is
     * registered, it takes over the listeners, and with merge set, and a different current map,
     * the current map is folded into it through AudioCacheMap.merge. currentFilename is set last,
     * and the loader receiver compares LOADED results against it.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap newCache = getMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            putMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteCallback = mapListener;
            newCache.statusListener = itemListener;
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * The three setters forward to the current map and do nothing once onDestroy has set cacheMap
     * to null.
     */
    @Override
    public final void setItemValue(String filename, int value) {
        if (cacheMap != null) cacheMap.setValue(filename, value);
    }

    @Override
    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(filename, status);
    }

    @Override
    public final void setItemFlag(String filename, boolean isFavorite) {
        if (cacheMap != null) cacheMap.setFlag(filename, isFavorite);
    }

    /**
     * Saves the current map under the given name, even when it differs from currentFilename;
     * ACTION_SAVE_CACHE can pass any name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A name equal to loadingFilename is skipped, so only one load per name is in flight. If the
     * loaded name was waiting in pendingFilename it is cleared there, so the saver receiver does
     * not load it a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev847049.app961748.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * Name of the load now running. It is cleared by the loader receiver on LOADED for the current
     * file, CANCELLED, FILE_NOT_FOUND and ERROR, and reset in onCreate and onDestroy.
     */
    private String loadingFilename;

    /**
     * The broadcast helpers below each build a fresh local intent with CATEGORY_DEFAULT and send
     * it through broadcastManager, so they need onCreate to have run.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String destinationFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.TO_PATH", destinationFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ACTION_ERROR_MESSAGE_EXTRA, message);
        broadcastIntent.putExtra(ACTION_FILE_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty file name and no message, for failures with nothing more specific to
     * report.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ACTION_FILE_EXTRA, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as DOWNLOADED, with the cache key and the local
     * path that was removed.
     */
    final void broadcastDeleted(String fromUri, String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.TO_PATH", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev847049.app961748.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once and reused, so each caller sets its own content text before build():
     * startDownload sets "" and progress updates set the file name. The "audio_cache" channel it
     * names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * The set is reset to null whenever it empties, so it is created again here when needed.
     * Adding a key that is already present changes nothing.
     */
    private void trackPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /** Broadcast actions for general use. */
    final static String ACTION_LOADED = "com.mivorio.dev847049.app961748.AudioCache.broadcast.LOADED";
    final static String ACTION_ERROR = "com.mivorio.dev847049.app961748.AudioCache.broadcast.ERROR";
    final static String ACTION_CANCELLED = "com.mivorio.dev847049.app961748.AudioCache.broadcast.CANCELLED";
    final static String ACTION_DOWNLOADING = "com.mivorio.dev847049.app961748.AudioCache.broadcast.DOWNLOADING";
    final static String ACTION_DOWNLOADED = "com.mivorio.dev847049.app961748.AudioCache.broadcast.DOWNLOADED";
    final static String ACTION_DELETED = "com.mivorio.dev847049.app961748.AudioCache.broadcast.DELETED";
    final static String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev847049.app961748.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String ACTION_STATUS_CHANGE = "com.mivorio.dev847049.app961748.AudioCache.broadcast.STATUS_CHANGE";
    final static String ACTION_SAVED = "com.mivorio.dev847049.app961748.AudioCache.broadcast.SAVED";

    /**
     * Carries CacheState.name() in STATUS_CHANGE broadcasts, next to the item key in
     * ACTION_FILE_EXTRA.
     */
    private final static String STATUS_EXTRA = "com.mivorio.dev847049.app961748.extra.STATUS";
    final static String ACTION_FILE_EXTRA = "com.mivorio.dev847049.app961748.extra.FILE";
    final static String ACTION_ERROR_MESSAGE_EXTRA = "com.mivorio.dev847049.app961748.extra.ERROR_MESSAGE";


    /* Queries */
    @Override
    public final boolean isCached(String fromUri) {
        // The queries below all answer from the current map only. Without a map they return false,
        // "" or CacheItem.empty() rather than null.
        if (cacheMap != null) return cacheMap.isCached(fromUri);
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        // Delegates to hasItem rather than isCached, so it asks whether the key has an entry at
        // all.
        if (cacheMap != null) return cacheMap.hasItem(fromUri);
        return false;
    }

    @Override
    public final String getCachePath(String fromUri) {
        if (cacheMap != null) return cacheMap.getPath(fromUri);
        return "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final boolean deleteFile(final String filename) {
        if (cacheMap == null || filename == null || filename.length() <= 0) return false;
        if (!CachePolicy.isStorageAvailable() || !cacheMap.isCached(filename)) return false;
        final String localPath = cacheMap.getPath(filename);
        if (localPath == null || localPath.length() <= 0) return true;
        File file = new File(localPath);
        // A file that is already gone resets the entry at once, with no flag and status NONE.
        if (!file.exists()) {
            cacheMap.setFlag(filename, false);
            cacheMap.setStatus(filename, CacheItem.CacheState.NONE);
            return true;
        }
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                if (success) {
                    cacheMap.setFlag(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheState.NONE);
                    broadcastDeleted(filename, localPath);
                } else {
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,localPath));
                }
            }
        });
        task.execute(localPath);
        return true;
    }

    /* Cache file to load once the running save has finished. */
    private String pendingFilename = "";

    /**
     * An empty name or the current name changes nothing. With no current name yet, it switches
     * with merge so entries added before any file was chosen join the new file's map. Otherwise
     * the current map is registered and saved under its own name first, and the switch then runs
     * without merging. Example: current "a", switch to "b" gives putMap("a"), a save of "a", then
     * switchTo("b", false). With no map at all, after onDestroy, it switches directly.
     */
    @Override
    public final void switchFile(String filename) {
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchTo(filename, true);
                return;
            }
            putMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        switchTo(filename, false);
    }

    /**
     * Skips names already marked missing and the current file, since merging a file into itself
     * has no meaning. Otherwise it asks AudioCacheLoader to load the file with MERGE_AND_DELETE
     * set; AudioCacheLoaderReceiver then does the merge and the delete. loadingFilename is not
     * used here, so this load neither blocks a normal load nor is blocked by one.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean isKnownMissing = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) isKnownMissing = prefs.getBoolean("notfound_" + filename, false);
            }
            if (isKnownMissing) return;
            if (filename.equals(currentFilename)) return;
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev847049.app961748.extra.FILENAME", filename);
            loadIntent.putExtra("com.mivorio.dev847049.app961748.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * True only for keys this service has tracked since their last final result. A null key or an
     * empty set gives false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Private intent actions and extras used only between this service, onStartCommand and
     * FileDownloader.
     */
    private final static String ACCEPT_EXTRA = "com.mivorio.dev847049.app961748.extra.ACCEPT_HEADER";
    private final static String AUTOPLAY_EXTRA = "com.mivorio.dev847049.app961748.extra.AUTOPLAY";
    private final static String AUTOPLAY_INTENT_EXTRA = "com.mivorio.dev847049.app961748.extra.AUTOPLAY_INTENT";

    private final static String ACTION_START = "com.mivorio.dev847049.app961748.AudioCache.action.START";
    private final static String ACTION_DOWNLOAD = "com.mivorio.dev847049.app961748.AudioCache.action.DOWNLOAD";
    private final static String ACTION_SET = "com.mivorio.dev847049.app961748.AudioCache.action.SET_ITEM";
    private final static String ACTION_DELETE = "com.mivorio.dev847049.app961748.AudioCache.action.DELETE";

    private final static String ACTION_LOAD_CACHE = "com.mivorio.dev847049.app961748.AudioCache.action.LOAD_CACHE";
    private final static String ACTION_SAVE_CACHE = "com.mivorio.dev847049.app961748.AudioCache.action.SAVE_CACHE";

    private final static String ONLY_IF_CHANGED_EXTRA = "com.mivorio.dev847049.app961748.extra.ONLY_IF_CHANGED";

    @Override
    public final boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is already cached with its file
     * present, or when a download was started. It returns false for an empty key, a missing map or
     * unavailable storage. The pending check comes first, so calling twice for one key starts only
     * one download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplayAfterwards, PendingIntent autoplaySendIntent) {
        if (isPending(fromUri)) return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has vanished falls through and is downloaded again, unless
            // overwrite is set; overwrite only skips this shortcut.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String cachePath = cacheMap.getPath(fromUri);
                if (new File(cachePath).exists()) {
                    // Already downloaded: mark it ready instead of fetching it again.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.NONE);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction(ACTION_ALREADY_IN_CACHE);
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
                    alreadyIntent.putExtra("com.mivorio.dev847049.app961748.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }
            if (CachePolicy.isStorageAvailable()) {
                // The shared notification is shown in the foreground before the downloader starts.
                // Each download started here adds one to activeDownloads, and the result that
                // brings the count to zero calls stopForeground, so the service stays in the
                // foreground while any download runs.
                Notification note = createNotificationBuilder().setContentText("").build();
                // Every download handed to FileDownloader counts as an active download and enters
                // the foreground.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, note);

                // The status is QUEUED before the file name is chosen. setFileName stores the name
                // so that getPath below returns the full target path sent as TO_PATH, and mkdirs
                // makes sure the cache directory exists first.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.TO_PATH", cacheMap.getPath(fromUri));
                serviceIntent.putExtra(ACCEPT_EXTRA, "audio/*");
                serviceIntent.putExtra(AUTOPLAY_EXTRA, autoplayAfterwards);
                // Tags the download with the cache file it was started for. FileDownloaderReceiver
                // reads this extra from the downloader's broadcasts to tell whether a result
                // belongs to the current file or must go to AudioCacheUpdater.
                serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplaySendIntent != null) serviceIntent.putExtra(AUTOPLAY_INTENT_EXTRA, autoplaySendIntent);

                // The downloader is always sent false here, whatever overwrite was passed.
                serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.OVERWRITE", false);

                ArrayList<String> skippables = new ArrayList<>();
                skippables.add("text/html");
                serviceIntent.putStringArrayListExtra("com.mivorio.dev847049.app961748.extra.UNACCEPTABLE_MIME_TYPES", skippables);

                startService(serviceIntent);
                // Tracked after the service starts, so isPending at the top turns away repeat
                // requests until a final result removes the key.
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) return;
        Intent serviceIntent = new Intent("com.mivorio.dev847049.app961748.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.TIMESTAMP", System.currentTimeMillis());
        serviceIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(serviceIntent);
    }

    // Downloads started by this service that have not finished yet.
    private Set<String> pendingDownloads;
    /**
     * Raised once per download that startDownload hands to FileDownloader. Lowered by results for
     * pending downloads, and never below zero.
     */
    private int activeDownloads;

    /**
     * Each bind gets a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the low-importance "audio_cache" channel on Android O and later, without badge,
     * lights, vibration or lock-screen display. It then makes sure a real map is installed, and
     * registers each of the four receivers once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; it is replaced only if it is null or the
        // shared EMPTY sentinel, which is not given this service's listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847049.app961748.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev847049.app961748.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847049.app961748.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting the in-flight names to "" means no stale name can block a save or a
                // load in a new instance.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev847049.app961748.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev847049.app961748.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev847049.app961748.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receivers are unregistered first so no helper result can change state during shutdown.
     * saveCurrent then starts a save; startSaver has already put the map into the static caches,
     * so the saver can still reach it after cacheMap is set to null. The listeners are detached so
     * the map no longer calls back into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. An intent with no FILENAME extra, or an empty one, saves or loads
     * currentFilename. With ONLY_IF_CHANGED set, a save is skipped when hasChanges is false.
     * START_NOT_STICKY is returned in every case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting the service needs no further work.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = currentFilename;

            boolean ifChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);
            if (ifChanged && !hasChanges()) return START_NOT_STICKY;
            saveCache(filename);

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = currentFilename;
            loadFile(filename);

        } else if (action.equals(ACTION_SET)) {
            // Setting an item through an intent has no effect.
        } else if (action.equals(ACTION_DOWNLOAD)) {

            startDownload(intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev847049.app961748.extra.OVERWRITE", false),
                    intent.getBooleanExtra(AUTOPLAY_EXTRA, false),
                    (PendingIntent)intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA));

        } else if (action.equals(ACTION_DELETE)) {
            deleteFile(intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks Android to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles FileDownloader results. record is the cache file the download was started for, and
     * isSame means it is the current file. A result for another file is still applied to the
     * current map when that map already has the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.AUDIO_CACHE_FILENAME");
            boolean isSame = record != null && record.equals(currentFilename);

            if ("com.mivorio.dev847049.app961748.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isSame && !cacheMap.hasItem(fromUri)) return;

                String toPath = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Also tracks downloads seen only through this broadcast, so their final result
                // removes them again.
                trackPending(fromUri);

                Intent statusIntent = new Intent();
                statusIntent.setAction(ACTION_DOWNLOADING);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.mivorio.dev847049.app961748.extra.FROM_URI", fromUri);
                statusIntent.putExtra("com.mivorio.dev847049.app961748.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(statusIntent);

            } else if ("com.mivorio.dev847049.app961748.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isSame || cacheMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.TO_PATH");
                        // The flag and the DOWNLOADED status are set through the map, so
                        // itemListener stamps lastChangeTime and the later saveCurrent writes
                        // them.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the key is removed from pendingDownloads below, which would
                        // otherwise make isPending false.
                        boolean wasPending = isSame || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads make activeDownloads 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays. The second brings it to 0,
                        // which saves the map and leaves the foreground, removing the
                        // notification.
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above also updated the current map. An entry from
                    // another file goes to AudioCacheUpdater with all original extras (autoplay
                    // included), plus the owning file name, the key and the path, so it can record
                    // the result in that file's saved cache.
                    if (!isSame) {

                        String toPath = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.TO_PATH");

                        if (record == null || record.length() <= 0 || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
                            return;
                        }

                        // The download belongs to another cache file: let the updater record it there.
                        Intent saveIntent = new Intent("com.mivorio.dev847049.app961748.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) saveIntent.putExtras(intent.getExtras());

                        saveIntent.putExtra("com.mivorio.dev847049.app961748.extra.AUDIO_CACHE_FILENAME", record);
                        saveIntent.putExtra("com.mivorio.dev847049.app961748.extra.KEY", fromUri);
                        saveIntent.putExtra("com.mivorio.dev847049.app961748.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                    }
                }

            } else if ("com.mivorio.dev847049.app961748.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isSame && !cacheMap.hasItem(fromUri)) return;

                // Missing byte counts default to 0.
                long progress = intent.getLongExtra("com.mivorio.dev847049.app961748.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev847049.app961748.extra.TOTAL_BYTES", 0);

                // Show only the file name part of the target path.
                String toName = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.TO_PATH");
                if (toName == null) {
                    toName = "";
                } else {
                    // Example: "/music/cache/song.mp3" becomes "song.mp3". A path without '/'
                    // falls back to '\\', and one with neither is shown whole.
                    int slash = toName.lastIndexOf('/');
                    if (slash < 0) slash = toName.lastIndexOf('\\');
                    if (slash >= 0) toName = toName.substring(slash+1);
                }

                // The casts to int keep only the low 32 bits of each byte count, so they hold true
                // sizes only up to Integer.MAX_VALUE bytes. Using the foreground notification's id
                // replaces that notification in place.
                Notification note = createNotificationBuilder().setContentText(toName).setProgress((int)total, (int)progress, false).build();
                notificationManager.notify(R.id.audio_download_notification, note);

            } else if ("com.mivorio.dev847049.app961748.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isSame && !cacheMap.hasItem(fromUri)) return;

                // The status changes for any relevant key, but the counters below change only for
                // the current file or a tracked key.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                if (!isSame && !isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }

            } else if ("com.mivorio.dev847049.app961748.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isSame && !cacheMap.hasItem(fromUri)) return;

                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                // With a message, the ERROR broadcast carries it but no file name; without one,
                // broadcastError sends an empty file name and no message.
                String errorMessage = intent.getStringExtra(ACTION_ERROR_MESSAGE_EXTRA);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(ACTION_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(ACTION_ERROR_MESSAGE_EXTRA, errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (!isSame && !isPending(fromUri)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result whose name does not match savingFilename is
     * dropped. In all three branches savingFilename is cleared, and a load waiting in
     * pendingFilename then starts.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847049.app961748.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
                if (record == null || !record.equals(savingFilename)) return;
                // The save counts from when it started, so a status change made while it ran
                // keeps hasChanges true.
                lastSaveTime = savingStartTime;

                Intent statusIntent = new Intent();
                statusIntent.setAction(ACTION_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.mivorio.dev847049.app961748.extra.FILENAME", record);
                // Only SAVED moves lastSaveTime. After CANCELLED or ERROR hasChanges keeps its
                // value, so the next saveCurrent tries again.
                broadcastManager.sendBroadcast(statusIntent);

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.mivorio.dev847049.app961748.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
                if (record == null || !record.equals(savingFilename)) return;

                broadcastCancelled(record);

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.mivorio.dev847049.app961748.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
                if (record == null || !record.equals(savingFilename)) return;

                broadcastError();

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE results come from mergeAndDelete and are
     * checked against neither loadingFilename nor the current name check used for normal loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
                if (record != null && record.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev847049.app961748.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean isDifferent = !record.equals(currentFilename);
                        // Uses the map registered under record by the time LOADED arrives. If none
                        // is found, nothing changes and no broadcast is sent.
                        AudioCacheMap newCache = isDifferent ? getMap(record) : null;
                        if (newCache != null) {
                            newCache.deleteCallback = mapListener;
                            newCache.statusListener = itemListener;
                            // The current map is folded into the loaded one, which then becomes
                            // current and is registered under currentFilename. The loaded file's
                            // own name stays only on disk until the delete below.
                            if (newCache != cacheMap && cacheMap != null) {
                                newCache.merge(cacheMap);
                            }
                            cacheMap = newCache;
                            putMap(currentFilename, cacheMap);
                            // The merged file lives in the app's private files directory. Its
                            // deletion result is ignored, and markNotFound plus removing it from
                            // caches make sure mergeAndDelete never loads it again. lastChangeTime
                            // is stamped so the merged map counts as changed and is saved under
                            // the current file.
                            File file = getFileStreamPath(record);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                });
                                deleteTask.execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, record);
                            if (caches != null) caches.remove(record);
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(record);
                        }
                    } else if (record.equals(currentFilename)) {
                        switchTo(record, true);
                        if (record.equals(pendingFilename)) pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(record);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
                if (record == null || !record.equals(loadingFilename)) return;
                broadcastCancelled(record);
                loadingFilename = "";
            } else if ("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
                // A missing merge source is marked so it is not requested again. For a normal
                // load, the current file keeps the empty map that switchTo installed, and an error
                // is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev847049.app961748.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, record);
                } else if (record != null && record.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev847049.app961748.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String record = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev847049.app961748.extra.MERGE_AND_DELETE", false)) return;
                if (record == null || !record.equals(loadingFilename)) return;

                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file. Item
     * statuses are not touched, since the item lives in that file's map. Only the pending set and
     * activeDownloads are settled, and only for keys this service still tracks.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev847049.app961748.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                String toPath = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.PATH");

                // Autoplay runs whether or not the key is tracked here, since the extras were
                // copied from the original DOWNLOADED broadcast.
                if (intent.getBooleanExtra(AUTOPLAY_EXTRA, false)) {
                    PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(AUTOPLAY_INTENT_EXTRA);
                    if (autoplayIntent != null) {
                        try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                    }
                }

                if (isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }

                } else {

                    // An untracked key still gets a DOWNLOADED broadcast, but the counters are
                    // left alone.
                    broadcastDownloaded(fromUri, toPath);
                }

            } else if ("com.mivorio.dev847049.app961748.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                // An untracked key is ignored, so activeDownloads is lowered only for downloads
                // this service still counts.
                if (!isPending(fromUri)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }

            } else if ("com.mivorio.dev847049.app961748.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev847049.app961748.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isPending(fromUri)) return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        }
    }
}
