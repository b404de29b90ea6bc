/*
 * Keeps the current audio cache map for the app and runs its background work as separate services:
 * AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater are started by intent,
 * and their result broadcasts come back through four LocalBroadcastManager receivers. Those
 * results update the map and are sent on again to the UI as AudioCache broadcasts. A static
 * registry keyed by cache filename holds maps for saving, loading and merging. savingFilename,
 * loadingFilename and queuedLoadFilename keep a load from starting while a save is outstanding.
 * pendingDownloads and activeDownloads keep the service in the foreground until the last download
 * ends, and that final finish also saves any unsaved changes.
 */
package com.elrizo.dhvanivaste;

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
 * Lifecycle callbacks and LocalBroadcastManager deliveries both run on the main thread, so the
 * instance fields below are read and written without locks; only the static registry uses a
 * concurrent map.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Size limit given to each new AudioCacheMap through defaultCacheSize(); its unit is whatever
     * the AudioCacheMap constructor takes.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Assigned in onCreate, so every notify method and receiver needs onCreate to have run first.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * A null receiver field means that receiver is not registered: onCreate registers only null
     * ones, and onDestroy unregisters each one and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so entries outlive a single service instance; it stays null until the first
     * putCacheMap, which is why getCacheMap checks for null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // The current AudioCacheMap in use
    AudioCacheMap cacheMap;
    // The current AudioCacheMap filename
    String currentCacheKey = "";
    // Pending background operations
    private String savingFilename;
    /**
     * Loader results whose filename differs from this are ignored, and loadCache refuses to start
     * the same name twice while it is set.
     */
    private String loadingFilename;
    /**
     * Holds a single slot: a second load requested during the same save replaces the first. Any
     * save outcome (saved, cancelled or error) starts it.
     */
    private String queuedLoadFilename = "";
    /**
     * Wall-clock time of the last status change, load or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Example: a change at 1000 and a save at 900 count as unsaved; a SAVED broadcast at 1200
     * makes the cache count as saved again.
     */
    private long lastSaveTime;

    /**
     * URLs with a download in flight; reset to null once it becomes empty, so null and empty mean
     * the same here.
     */
    private Set<String> pendingDownloads;
    /**
     * Fetched in onCreate; used to create the channel and to post progress updates on the
     * foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each build starts from the values
     * set by the previous caller.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented by every download() call that gets past the pending check. Decremented only by
     * finishDownload, which clamps it at 0 and leaves the foreground state once it reaches 0; a
     * call that returns early because the file is already cached or there is no connectivity
     * calls it at once.
     */
    private int activeDownloads;

    // Callback for file deletion results
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Given to every map this service creates or adopts; turns the map's own delete results
        // into DELETED or ERROR broadcasts.
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            // A failed delete sends an ERROR broadcast whose message is built from a string
            // resource with the file path filled in.
            if (success) {
                notifyDeleted(key, filePath);
            } else {
                notifyErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // Receives results from the audio cache loader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Results flagged MERGE_AND_DELETE come from importing another cache file into the current
         * one. All other results are matched against loadingFilename, so results from a load that
         * has since been replaced are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // An import does not touch loadingFilename, so it can finish while a normal
                    // load is still outstanding.
                    if (intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache map into the current one and delete its file
                        if (mergeAndDelete(filename)) {
                            // Notify of a successful import
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // Passing true merges the entries of the map in use into the loaded map
                        // before the loaded map becomes current.
                        switchCache(filename, true);
                        // Clears the queue in case the load just finished was also queued again
                        // while it ran.
                        if (filename.equals(queuedLoadFilename)) {
                            // We just switched to queued filename; clear it
                            queuedLoadFilename = "";
                        }
                        // Notify of a successful load
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        // Cleared last, so a later load of the same file can start.
                        loadingFilename = "";
                    }
                }
                return;
            } else if ("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Notify of cancelled load
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
                return;
            } else if ("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
                // A missing file during an import is only recorded in preferences; a missing file
                // during a normal load sends an error broadcast, and only when the name matches.
                if (intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.MERGE_AND_DELETE", false)) {
                    // Remember that the cache file was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify of a file not found
                        notifyError();
                        loadingFilename = "";
                    }
                }
                return;
            } else if ("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
                // Errors during an import are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify of a cache load error
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Receives results from the audio cache saver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * All three outcomes clear savingFilename and start any queued load, but only SAVED
         * updates lastSaveTime. Results for any name other than savingFilename are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Remember the last successful save time
                    lastSaveTime = System.currentTimeMillis();
                    // Notify of a successful save
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.SAVED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notificationIntent);
                    // Clear saving filename
                    savingFilename = "";
                    // savingFilename was cleared just above; without that, loadCache would queue
                    // the name again instead of starting the loader.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // We queued up a load operation while the save operation was pending;
                        // start that saved load operation now.
                        loadCache(queuedLoadFilename);
                        // Clear the queued load filename
                        queuedLoadFilename = "";
                    }
                }
                return;
            } else if ("com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify of a cancelled save
                    notifyCancelled(filename);
                    // Clear saving filename
                    savingFilename = "";
                    // A cancelled save still releases the queued load, in the same order as in
                    // SAVED.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // We queued up a load operation while the save operation was pending;
                        // start that saved load operation now.
                        loadCache(queuedLoadFilename);
                        // Clear the queued load filename
                        queuedLoadFilename = "";
                    }
                }
                return;
            } else if ("com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify of cache save error
                    notifyError();
                    // Clear saving filename
                    savingFilename = "";
                    // A failed save also releases the queued load, so a save error never blocks
                    // loading another cache file.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // We queued up a load operation while the save operation was pending;
                        // start that saved load operation now.
                        loadCache(queuedLoadFilename);
                        // Clear the queued load filename
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    // Receives results from the audio cache updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which setDownloadedTarget starts for downloads
         * that belong to a cache file other than the current one. Results are keyed by the KEY
         * extra, not by filename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elrizo.dhvanivaste.extra.PATH");
                    // The autoplay PendingIntent is sent before the DOWNLOADED broadcast; a
                    // CanceledException means its target is gone, and it is ignored.
                    if (intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // no action
                            }
                        }
                    }
                    // Only pending keys count against activeDownloads; keys that are not pending
                    // still produce a DOWNLOADED broadcast.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        notifyDownloaded(key, path);
                        finishDownload();
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
                return;
            } else if ("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.KEY");
                // Cancelled or failed updates for keys that are not pending are dropped without
                // any broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
                return;
            } else if ("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME is the cache key that download() stamped into the intent. A result is
     * applied to the current map when that key is still current, or when the current map already
     * holds the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or when the current cache was switched after the
            // download started.
            boolean currentFilename = (filename != null && filename.equals(currentCacheKey));
            String key;
            boolean activeDownload;

            // This branch does not return; the later action checks simply fail to match for
            // DOWNLOADING.
            if ("com.elrizo.dhvanivaste.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Update status for a file being downloaded into the cache, and notify the UI
                key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (currentFilename || cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.elrizo.dhvanivaste.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // Marking the key pending lets its later DOWNLOADED, CANCELLED or ERROR result
                    // count as an active download.
                    addPendingDownload(key);
                    // Notify download progress
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.DOWNLOADING");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FROM_URI", key);
                    notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(notificationIntent);
                }
            }

            if ("com.elrizo.dhvanivaste.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update status for a file that was downloaded into the cache, and notify the UI
                key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String path;
                    // Check if the download was for the current cache map
                    if (currentFilename || cacheMap.hasItem(key)) {
                        path = intent.getStringExtra("com.elrizo.dhvanivaste.extra.TO_PATH");
                        // The file was downloaded and is now cached
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // Check if download was requested by autoplay intent
                        if (intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // no action
                                }
                            }
                        }
                        // Computed before removePendingDownload on the next line, because
                        // isPending is false after the removal.
                        activeDownload = (currentFilename || isPending(key));
                        removePendingDownload(key);
                        notifyDownloaded(key, path);
                        if (activeDownload) {
                            finishDownload();
                        }
                    }
                    // Runs even when the block above also ran. Example: a download started for
                    // "a.cache" finishes after a switch to "b.cache", which also lists the URL;
                    // b's map is updated above and a's is handed to the updater here.
                    if (!currentFilename) {
                        path = intent.getStringExtra("com.elrizo.dhvanivaste.extra.TO_PATH");
                        setDownloadedTarget(filename, key, path, intent);
                    }
                }
                return;
            }

            if ("com.elrizo.dhvanivaste.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the download progress notification
                key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (currentFilename || cacheMap.hasItem(key))) {
                    // Both values default to 0 when missing, and both are narrowed to int for
                    // setProgress.
                    long currentBytes = intent.getLongExtra("com.elrizo.dhvanivaste.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.elrizo.dhvanivaste.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.elrizo.dhvanivaste.extra.TO_PATH");

                    String audioFileName = "";
                    if (path != null) {
                        // Only the last path segment is shown in the notification text.
                        audioFileName = fileNameOf(path);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(audioFileName)
                            .setProgress((int) totalBytes, (int) currentBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Status of a cancelled download
            if ("com.elrizo.dhvanivaste.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI");
                // Only handle items that belong to the current cache map
                if (key != null && key.length() > 0 && (currentFilename || cacheMap.hasItem(key))) {
                    // The status is set even for keys that are not pending; only active downloads
                    // adjust the counter.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    activeDownload = (currentFilename || isPending(key));
                    if (activeDownload) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
                return;
            }

            if ("com.elrizo.dhvanivaste.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI");
                // Only handle items that belong to the current cache map
                if (key != null && key.length() > 0 && (currentFilename || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.elrizo.dhvanivaste.extra.ERROR_MESSAGE");
                    // When the downloader sends a message, the ERROR broadcast carries it in the
                    // FILE extra; otherwise notifyError sends an ERROR broadcast with an empty
                    // FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.ERROR");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(notificationIntent);
                    } else {
                        notifyError();
                    }
                    activeDownload = (currentFilename || isPending(key));
                    if (activeDownload) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Callback for audio cache status changes
    private StatusListener statusChangeListener = new StatusListener() {
        // Installed on each map that becomes current. Every status change marks the cache as
        // changed for saveIfChanged, sends STATUS_CHANGE, and then passes the change to the
        // external listener, if one is set.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Notify audio cache change
            lastChangeTime = System.currentTimeMillis();
            Intent notificationIntent = new Intent();
            notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.STATUS_CHANGE");
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.STATUS", status.name());
            notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILE", key);
            localBroadcastManager.sendBroadcast(notificationIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * This map has no status listener yet; onCreate keeps it because it is neither null nor EMPTY,
     * and attaches the listener there.
     */
    public AudioCacheService() {
        // Create the initial AudioCacheMap, which is empty, but has size limits set.
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    /**
     * Shared accessor for the constant, used everywhere in this class that creates a map.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the one used by getNotificationBuilder. Low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel for showing audio cache operations in android 8 and above
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize the audio cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusChangeListener;

        // Register for download notifications
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.dhvanivaste.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.dhvanivaste.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.dhvanivaste.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.dhvanivaste.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.dhvanivaste.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Register for save notifications
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The saving state is reset together with registration, so it starts empty whenever
            // the saver receiver is newly registered.
            savingFilename = "";
        }

        // Register for load notifications
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // The loading state is reset together with registration, in the same way as
            // savingFilename.
            loadingFilename = "";
        }

        // Register for audio cache updater status
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Release the download receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Release the saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged below stops startSaving from skipping a
            // final save under the same name; the result of that save is not received, because the
            // saver receiver is already gone.
            savingFilename = "";
        }

        // Release the loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Release the audio cache updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache changes if necessary
        saveIfChanged();

        // Release the audio cache map
        if (cacheMap != null) {
            // The map may stay in the static registry after saving, so its callbacks are detached
            // to stop it calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM only ensure the service is created and started.
        if (action.equals("com.elrizo.dhvanivaste.AudioCache.action.START")) {
            // no action
        }

        else if (action.equals("com.elrizo.dhvanivaste.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
            // When no filename is given and the current key is also empty, startSaving ignores the
            // empty name and nothing is saved.
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            // Optionally save only if there are unsaved changes
            if (!intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }

        else if (action.equals("com.elrizo.dhvanivaste.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                // No filename given: use the current cache filename
                filename = currentCacheKey;
            }
            // A null or empty filename makes loadCache do nothing.
            loadCache(filename);
        }

        else if (action.equals("com.elrizo.dhvanivaste.AudioCache.action.SET_ITEM")) {
            // no action
        }

        else if (action.equals("com.elrizo.dhvanivaste.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is ignored here; failures are reported only through
            // broadcasts and map status.
            download(intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY_INTENT"));
        }

        else if (action.equals("com.elrizo.dhvanivaste.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI"));
        }

        // START_NOT_STICKY: the system does not restart this service on its own after its process
        // is killed.
        return START_NOT_STICKY;
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry for that key.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                // Thread-safe registry of cache maps by filename
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(key, cacheMap);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Writes "notfound_" plus the filename as true into the private "AudioCacheService"
     * preferences; apply() writes it asynchronously. Nothing in this class reads the flag.
     */
    private static void markNotFound(Context context, String filename) {
        // Remember that the cache file was not found
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putBoolean("notfound_" + filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * All three values must be non-empty. The downloader's extras are copied first, including
     * AUTOPLAY and AUTOPLAY_INTENT, and the three explicit puts below then override any extras
     * with the same names.
     */
    private void setDownloadedTarget(String filename, String key, String path, Intent intent) {
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    // Tell the audio cache updater service to mark this audio file as downloaded
                    Intent updaterIntent = new Intent("com.elrizo.dhvanivaste.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.elrizo.dhvanivaste.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.elrizo.dhvanivaste.extra.KEY", key);
                    updaterIntent.putExtra("com.elrizo.dhvanivaste.extra.PATH", path);

                    // ContextCompat uses startForegroundService on API 26 and above, and
                    // startService below that.
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    final void saveCache(String filename) {
        // Save the current cache map in the background
        startSaving(filename, cacheMap);
    }

    /**
     * A second save under the name already being saved is skipped. A save under a different name
     * replaces savingFilename, so the saver receiver then ignores the first save's result. The map
     * is put into the registry under its filename before the saver starts.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // Ensure the cache map is available
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.elrizo.dhvanivaste.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * When the registry has no map for the filename, importOldCache is not used and the map in use
     * is dropped for a new empty one. When a map is found, it is adopted with this service's
     * callbacks, and the old map is merged into it if requested.
     */
    final void switchCache(String filename, boolean importOldCache) {
        // Switch to the audio cache map for the filename; load the saved cache map if necessary.
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(filename, cacheMap);
            // When this is reached from the LOADED handler, loadingFilename still equals filename,
            // so this call returns without starting another load.
            loadCache(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusChangeListener;
            if (importOldCache && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set in both branches, so later saves and downloads use the new filename.
        currentCacheKey = filename;
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Same-name loads already in progress are ignored. While a save is outstanding, the name goes
     * into the single queue slot. Otherwise AudioCacheLoader is started with plain startService.
     */
    final void loadCache(String filename) {
        // Load the cache map in the background
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            if (savingFilename != null && savingFilename.length() > 0) {
                // Wait for the outstanding save; its result starts this load
                queuedLoadFilename = filename;
                return;
            }
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.elrizo.dhvanivaste.extra.FILENAME", filename);
            // Remember the filename that is loading
            loadingFilename = filename;
            startService(loaderIntent);
            // Clears the queue slot when the load just started is the one that was queued.
            if (filename.equals(queuedLoadFilename)) {
                // We are already loading the queued filename
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Returns false for an empty name, the current key, or a name with no registered map. Example:
     * current key "a", importing "b": b's map absorbs a's, becomes current, is registered under
     * "a", "b" is removed from the registry, and b's file is deleted.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0) {
            // Do not merge the current active cache into itself
            if (!filename.equals(currentCacheKey)) {
                // Look up the loaded cache map for the filename
                AudioCacheMap oldCache = getCacheMap(filename);
                if (oldCache != null) {
                    // Make sure the mapped cache map has the current callbacks
                    oldCache.deleteCallback = deleteCallback;
                    oldCache.statusListener = statusChangeListener;
                    // Import the current cache map into the old cache
                    if (oldCache != cacheMap && cacheMap != null) {
                        oldCache.merge(cacheMap);
                    }
                    // The imported map replaces the current one, but currentCacheKey stays the
                    // same, so later saves still go to the current filename.
                    cacheMap = oldCache;
                    // Ensure the merged cache is available
                    putCacheMap(currentCacheKey, cacheMap);
                    // Cache map merged; delete the cache file
                    File cacheFile = getFileStreamPath(filename);
                    String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        // The result of the delete is ignored; the not-found flag below is set
                        // whether or not the file existed or was removed.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleteFinished(boolean remove) {
                                // No action
                            }
                        }).execute(path);
                    }
                    // Remember that the file is gone
                    markNotFound(this, filename);
                    // Drop the merged cache map from the registry
                    putCacheMap(filename, null);
                    return true;
                }
            }
        }
        return false;
    }

    final void notifyLoaded(String filename) {
        // Notify that an audio cache file has been loaded
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.LOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void notifyError() {
        // Notify of an audio cache error
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries an empty FILE extra and no ERROR_MESSAGE, unlike notifyErrorFor.
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILE", "");
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void notifyErrorFor(String file, String errorMessage) {
        // Notify of an audio cache error
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.ERROR_MESSAGE", errorMessage);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILE", file);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void notifyCancelled(String filename) {
        // Notify that an audio cache file load / save operation was cancelled
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.CANCELLED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void notifyDownloaded(String url, String path) {
        // Notify that an audio file has been downloaded into the audio cache
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.DOWNLOADED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FROM_URI", url);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    final void notifyDeleted(String url, String path) {
        // Notify that an audio file has been deleted from the audio cache
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.DELETED");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FROM_URI", url);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Saves under currentCacheKey; when that key is empty, startSaving does nothing and the
     * changes stay unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentCacheKey, cacheMap);
        }
    }

    /**
     * Strictly greater: equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        // Compare modification time with last time the cache was saved
        return lastChangeTime > lastSaveTime;
    }

    /**
     * External listener set by setStatusListener; it may be null, and statusChangeListener checks
     * for that before forwarding.
     */
    private StatusListener statusListener;

    public final void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * This and the setters below do nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemState(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemFlag(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns true whenever the key is marked cached, even if the path is empty or the delete
     * later fails; returns false when there is no map, the key is empty, or it is not cached. A
     * file that is already missing only has its flags cleared, with no DELETED broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            // If the audio cache map contains an entry for the given key, then we can use that
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    // Check if the file still exists
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleteFinished(boolean remove) {
                                // Runs when the task finishes and reads the cacheMap field at that
                                // moment, not the map that was current when the delete started.
                                if (remove) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                    notifyDeleted(key, path);
                                } else {
                                    notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, and otherwise whatever the map returns for
     * the key.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem cacheItem;
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(key);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    public final boolean isItemAvailable(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns "" when there is no map; otherwise the map's value is passed through unchanged.
     */
    public final String getItemPath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    public final String getItemFileName(String key) {
        String filename = "";
        if (cacheMap != null) {
            filename = cacheMap.getFileName(key);
        }
        return filename;
    }

    /**
     * No overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * A '/' is preferred; a backslash is looked for only when there is no slash. Examples:
     * "/a/song.mp3" gives "song.mp3", "x\\b.ogg" gives "b.ogg", "plain" is returned unchanged, and
     * "dir/" gives "".
     */
    static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int start = path.lastIndexOf('/');
        if (start < 0) {
            start = path.lastIndexOf('\\');
        }
        if (start >= 0) {
            path = path.substring(start + 1);
        }
        return path;
    }

    /**
     * Returns true when the item is already pending, already cached with an existing file, or the
     * download was started. Returns false when there is no map, the url is empty or there is no
     * connectivity. The foreground notification is started before these checks, and the early
     * returns leave it again through finishDownload.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the foreground start, so a repeated request for a pending URL leaves
        // activeDownloads unchanged.
        if (isPending(url)) {
            // The file is already downloading
            return true;
        }

        // Run in the foreground while downloading
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build()
        );

        if (cacheMap != null && url != null && url.length() > 0) {
            // The overwrite argument only skips this check. A file marked cached but missing on
            // disk falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    // No need to download the file again
                    cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(url, path);
                    finishDownload();
                    return true;
                }
            }

            // Download the file
            if (ConnectivityCheck.isAvailable()) {
                cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
                // Ensure the destination directory exists
                File destinationFile = new File(cacheMap.getDirectory());
                // The result of mkdirs is not checked; it is false when the directory already
                // exists.
                destinationFile.mkdirs();

                // Assign a file name for this item
                String filename = cacheMap.createFileName(url);
                // setFileName runs before getPath(url) is read for TO_PATH below.
                cacheMap.setFileName(url, filename);

                // Start the downloader task
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.FROM_URI", url);
                downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY", autoplay);
                // The downloader's result handler compares this against currentCacheKey at finish
                // time; if the cache was switched since, the result goes to the updater.
                downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    // Sent when the file finishes downloading
                    downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here, whatever overwrite was passed in.
                downloadIntent.putExtra("com.elrizo.dhvanivaste.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptable = new ArrayList<>();
                // A response with this MIME type is listed as unacceptable, so an HTML page is not
                // stored as audio.
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.elrizo.dhvanivaste.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloadIntent);

                // Remember the pending download
                addPendingDownload(url);

                return true;
            }
        }
        // Reached when there is no map, the url is empty, or there is no connectivity.
        finishDownload();
        return false;
    }

    private void notifyAlreadyInCache(String url, String path) {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.elrizo.dhvanivaste.AudioCache.broadcast.ALREADY_IN_CACHE");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FROM_URI", url);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Shared by download() and the PROGRESS handler; each sets the content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Lazily create the download notification builder
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the counter; repeated startForeground calls with the same id update the
     * existing notification rather than posting a new one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * The set is reset to null once it is empty, so isPending can stop at its first test.
     */
    private void removePendingDownload(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Example: two downloads make the counter 2; the first finish leaves 1 and the service stays
     * in the foreground; the second reaches 0, saves if anything changed, and stopForeground(true)
     * removes the notification. Extra finishes are clamped back to 0.
     */
    private void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
}
