/*
 * Runs on the IntentService worker thread, one request at a time. It checks that the named private
 * file exists, parses it with AudioCacheMap.load and registers the result with
 * AudioCacheService.putCacheMap. It then always sends exactly one local broadcast naming the
 * outcome. Nothing is registered when the file is missing or cannot be read.
 */
package com.elrizo.dhvanivaste;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME off the main thread and registers its map with
 * AudioCacheService.putCacheMap. It reports LOADED, FILE_NOT_FOUND or ERROR
 * (AudioCacheLoader.broadcast.*) with FILENAME and MERGE_AND_DELETE, which asks the service to
 * import the map into the one in use.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrizo.dhvanivaste.extra.FILENAME");
        String action;
        // A missing file is reported apart from a failed read, so a receiver can tell an absent
        // cache from an unreadable one.
        if (!getFileStreamPath(filename).exists()) {
            action = "com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
                action = "com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException ex) {
                action = "com.elrizo.dhvanivaste.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent notificationIntent = new Intent(action);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.FILENAME", filename);
        // Echoed from the request, false when absent, because the loader itself never merges or
        // deletes: the receiver decides from this flag.
        notificationIntent.putExtra("com.elrizo.dhvanivaste.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
    }
}
