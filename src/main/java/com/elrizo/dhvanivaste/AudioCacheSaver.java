/*
 * Each start puts the service in the foreground before the intent is queued. The worker thread
 * then looks up the registered map and writes it with the map's synchronized save. The result goes
 * out as one local broadcast. When the queue runs empty, IntentService stops itself and onDestroy
 * removes the notification. foregroundNotification is shared with AudioCacheUpdater.
 */
package com.elrizo.dhvanivaste;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app's
 * private file of that name, off the main thread and in the foreground, then reports SAVED, or
 * ERROR when no map is registered or the write fails (AudioCacheSaver.broadcast.*).
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: enter the foreground at once
        startForeground(R.id.audio_saver_notification, foregroundNotification(this));
        // super queues the intent for onHandleIntent. Every start repeats startForeground with the
        // same id, so queued requests keep one notification.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
        // Starts as ERROR, so a missing map and a failed write both end there; only a finished
        // save switches to SAVED.
        String action = "com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                // save holds the map's lock for the whole write, so changes from other threads
                // wait until the file is complete.
                cacheMap.save(this, filename);
                action = "com.elrizo.dhvanivaste.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                // Reported as ERROR
            }
        }
        Intent notificationIntent = new Intent(action);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
    }

    @Override
    public void onDestroy() {
        // Runs once IntentService has handled every queued intent and stopped; true also removes
        // the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The notification that the saver and the updater show while they run in the foreground, on
     * the channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // Channel id "audio_cache". The notification is ongoing, so the user cannot dismiss it
        // while the work runs, and it shows no time.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
