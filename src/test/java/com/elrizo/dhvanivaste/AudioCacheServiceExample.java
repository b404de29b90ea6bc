/*
 * A manual run against real urls that asserts nothing, so it passes whatever the network answers.
 * One receiver prints every AudioCache broadcast. The service is driven through onStartCommand and
 * read back through the AudioCacheControl taken from its binder.
 */
package com.elrizo.dhvanivaste;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs AudioCacheService with Robolectric as its host: START, a DOWNLOAD for each url of -Durls
 * (comma separated), then SAVE_CACHE and LOAD_CACHE for the cache file -Dcache. It prints each
 * AudioCache.broadcast.* it receives and, at the end, each url's item.
 *
 * mvn -q test -Dtest=AudioCacheServiceExample -Durls=URL,URL -Dcache=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {
    private static final String X = "com.elrizo.dhvanivaste.";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only the service's own AudioCache.broadcast actions are listened to; broadcasts of the
        // downloader, loader and saver themselves are not printed.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shortens each line: the action loses the package prefix, and each extra key
                // keeps its last dot segment, so "com.elrizo.dhvanivaste.extra.FROM_URI" prints as
                // FROM_URI.
                StringBuilder line = new StringBuilder(intent.getAction().substring(X.length()));
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
            }
        }, filter);

        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                new Intent(X + "AudioCache.action.START")).create().startCommand(0, 1).get();
        @SuppressWarnings("unchecked")
        AudioCacheControl control = ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent())).getService();

        // Without -Durls, splitting "" gives one empty url. One DOWNLOAD with an empty FROM_URI is
        // then sent, and one line is printed for it.
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            service.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", url), 0, 2);
        }
        StartedServices.runUntil(() -> true);
        String cache = System.getProperty("cache", "example");
        // SAVE_CACHE is sent before LOAD_CACHE so the load reads the file the save writes.
        for (String action : new String[] {"SAVE_CACHE", "LOAD_CACHE"}) {
            service.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FILENAME", cache), 0, 3);
        }
        StartedServices.runUntil(() -> true);

        for (String url : urls) {
            // A url that never became an item answers with CacheItem.empty(), so its line shows
            // READY, not cached and an empty path.
            CacheItem item = control.getCacheItem(url);
            System.out.println(url + ": status=" + item.getStatus() + " cached=" + item.isCached()
                    + " path=" + control.getItemPath(url));
        }
    }
}
