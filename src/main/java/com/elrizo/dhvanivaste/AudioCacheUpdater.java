/*
 * Runs one request at a time on the worker thread, in the foreground like AudioCacheSaver and with
 * the same notification. It prefers the registered map and otherwise loads the file. It writes
 * file name, cached flag and DOWNLOADED into the map, then saves it under the same name. The
 * failure broadcast is prepared first and replaced only after a successful save.
 */
package com.elrizo.dhvanivaste;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer in use (action SET_DOWNLOADED),
 * off the main thread and in the foreground: the map of AUDIO_CACHE_FILENAME, registered with
 * AudioCacheService or read from that file, gets KEY cached under the file name of PATH, and is
 * written back. It reports SAVED with the request's extras, or ERROR with KEY
 * (AudioCacheUpdater.broadcast.*).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: enter the foreground at once
        startForeground(R.id.audio_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrizo.dhvanivaste.extra.KEY");
        String path = intent.getStringExtra("com.elrizo.dhvanivaste.extra.PATH");
        // The failure answer carries only KEY; it stays unless the save below succeeds.
        Intent notificationIntent = new Intent("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.ERROR");
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.KEY", key);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A registered map is preferred, so changes made to it in memory are written too. A
            // map loaded here is saved but not registered.
            if (cacheMap == null && getFileStreamPath(filename).exists()) {
                cacheMap = AudioCacheMap.load(this, filename);
            }
            // With neither a registered map nor a file, nothing is written and ERROR stands, so no
            // empty cache file is created.
            if (cacheMap != null) {
                cacheMap.setFileName(key, AudioCacheService.fileNameOf(path));
                cacheMap.setCached(key, true);
                // Status is set last, so a listener on a registered map sees the item already
                // named and cached.
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cacheMap.save(this, filename);
                notificationIntent = new Intent("com.elrizo.dhvanivaste.AudioCacheUpdater.broadcast.SAVED");
                // SAVED echoes every extra of the request, including AUDIO_CACHE_FILENAME, KEY and
                // PATH.
                notificationIntent.putExtras(intent);
            }
        } catch (IOException ex) {
            // Reported as ERROR
        }
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
