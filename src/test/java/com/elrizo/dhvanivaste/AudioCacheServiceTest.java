package com.elrizo.dhvanivaste;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.elrizo.dhvanivaste.";
    /**
     * Sent as every response body, even with a 404, and compared byte for byte with a downloaded
     * file.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every service started during a test is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private AudioCacheService service;
    private AudioCacheControl control;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // The updater's ERROR is listened to by its own action, since
        // recordsDownloadInCacheFileNoLongerInUse waits for it.
        IntentFilter filter = new IntentFilter(X + "AudioCacheUpdater.broadcast.ERROR");
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        service = startAudioCacheService();
        control = bind(service);

        // Audio files for the downloads; only an Accept header of audio/* gets them
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.endsWith(".mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(audio && !path.startsWith("/missing") ? 200 : 404, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: leave no receiver registered with it
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
        server.stop(0);
    }

    private AudioCacheService startAudioCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(X + "AudioCache.action.START")).create().startCommand(0, 1);
        started.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheControl bind(AudioCacheService service) {
        return ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent())).getService();
    }

    private String url(String path) {
        // Port 0 in setUp lets the system pick a free port, which is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(AudioCacheService target, String action, String extra, String value) {
        target.onStartCommand(new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value), 0, 2);
    }

    /**
     * Matches an AudioCache.broadcast action by its last part, or any other action by its name
     * after the package prefix, such as "AudioCacheUpdater.broadcast.ERROR".
     */
    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + action) || intent.getAction().equals(X + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    // A cached item whose file is at its path in the cache directory
    private File cachedFile(String key, String fileName) throws IOException {
        // AudioCacheControl has no file-name setter, so the map is reached through the service's
        // cacheMap field.
        service.cacheMap.setFileName(key, fileName);
        control.setItemFlag(key, true);
        File file = new File(control.getItemPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startCreatesChannelAndRegistersReceivers() {
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // A FileDownloader broadcast sent by hand, as if a download had started. The service
        // should relay it as AudioCache DOWNLOADING and set the item's status.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(X + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "extra.FROM_URI", "k")
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", ""));
        StartedServices.runUntil(() -> true);
        assertEquals("k", received("DOWNLOADING").get(0).getStringExtra(X + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, control.getCacheItem("k").getStatus());
    }

    @Test
    public void binderControlsItemsAndAnswersForUnknownKeys() {
        List<String> heard = new ArrayList<>();
        // Only setItemSizeAndState reports a status; setItemFlag changes none, so the listener
        // hears exactly one change.
        control.setStatusListener((key, status) -> heard.add(key + "=" + status));
        control.setItemSizeAndState("k", 42, CacheItem.CacheStatus.QUEUED);
        control.setItemFlag("k", true);
        StartedServices.runUntil(() -> true);

        assertEquals(Arrays.asList("k=QUEUED"), heard);
        Intent change = received("STATUS_CHANGE").get(0);
        // The key of a STATUS_CHANGE travels in extra FILE.
        assertEquals("k", change.getStringExtra(X + "extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra(X + "extra.STATUS"));
        CacheItem item = control.getCacheItem("k");
        assertEquals(42, item.getSize());
        assertEquals(CacheItem.CacheStatus.QUEUED, item.getStatus());
        assertTrue(control.isItemAvailable("k"));
        assertTrue(control.isItemCached("k"));
        assertFalse(control.getCacheDirectory().isEmpty());

        assertSame(CacheItem.empty(), control.getCacheItem("unknown"));
        assertFalse(control.isItemAvailable("unknown"));
        assertFalse(control.isItemCached("unknown"));
        assertEquals("", control.getItemPath("unknown"));
        assertEquals("", control.getItemFileName("unknown"));
    }

    @Test
    public void downloadsIntoCacheAndReportsFailures() throws IOException {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        Intent played = new Intent(X + "test.AUTOPLAY");
        // The autoplay PendingIntent sends a broadcast, which the shadow application records and
        // the test checks below.
        assertTrue(control.download(a, false, true, PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE)));
        send(service, "DOWNLOAD", "FROM_URI", b);
        StartedServices.runUntil(() -> received("DOWNLOADED").size() == 2);

        assertEquals(2, received("DOWNLOADING").size());
        assertTrue(control.isItemCached(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, control.getCacheItem(b).getStatus());
        assertTrue(control.getItemPath(a).endsWith("/a.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(control.getItemPath(b)).toPath()));
        assertEquals(played.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Once both downloads are done, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached, or no url: answered at once, and the foreground is left again
        assertTrue(control.download(a, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(control.download("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A server error and an HTML answer leave no file
        control.download(url("/missing.mp3"), false, false, null);
        control.download(url("/page.mp3"), false, false, null);
        // /missing.mp3 fails on its 404 and /page.mp3 on its text/html type, giving two ERRORs.
        StartedServices.runUntil(() -> received("ERROR").size() == 2);
        assertEquals(a, received("ALREADY_IN_CACHE").get(0).getStringExtra(X + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheStatus.ERROR, control.getCacheItem(url("/page.mp3")).getStatus());
        // Only the two good downloads remain in the directory: no .part file and no file for
        // either failure.
        String[] files = new File(control.getCacheDirectory()).list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), Arrays.asList(files));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedFileAndResetsItemWhoseFileIsMissing() throws IOException {
        File file = cachedFile("k", "k.mp3");
        send(service, "DELETE", "FROM_URI", "k");
        StartedServices.runUntil(() -> !received("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(control.isItemCached("k"));

        broadcasts.clear();
        // The file was deleted above, so the item now claims a file that is missing. deleteItem
        // still returns true, resets the item to READY and not cached, and sends no DELETED.
        control.setItemState("k", CacheItem.CacheStatus.DOWNLOADED);
        control.setItemFlag("k", true);
        assertTrue(control.deleteItem("k"));
        StartedServices.runUntil(() -> true);
        assertFalse(control.isItemCached("k"));
        assertEquals(CacheItem.CacheStatus.READY, control.getCacheItem("k").getStatus());
        assertTrue(received("DELETED").isEmpty());
    }

    @Test
    public void dropsLeastRecentlyUsedItemsPastTheLimit() throws IOException {
        // old and stuck are used first, so they are the two least recently used items.
        File old = cachedFile("old", "old.mp3");
        // A directory that is not empty cannot be deleted
        File stuck = cachedFile("stuck", "stuck");
        // The empty file is replaced by a directory with content, which File.delete refuses.
        stuck.delete();
        assertTrue(new File(stuck, "inside").mkdirs());
        // With a limit of defaultCacheSize, the second-to-last new item evicts old and the last
        // evicts stuck; item0 stays.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            control.setItemState("item" + i, CacheItem.CacheStatus.READY);
        }
        StartedServices.runUntil(() -> !received("DELETED").isEmpty() && received("ERROR").size() == 1);

        assertFalse(old.exists());
        assertEquals("old", received("DELETED").get(0).getStringExtra(X + "extra.FROM_URI"));
        // The refused delete shows up as ERROR, with the key in FILE and the unable_to_delete_file
        // text for the path.
        Intent error = received("ERROR").get(0);
        assertEquals("stuck", error.getStringExtra(X + "extra.FILE"));
        assertEquals(service.getString(R.string.unable_to_delete_file, stuck.getPath()),
                error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertFalse(control.isItemAvailable("old"));
        assertTrue(control.isItemAvailable("item0"));
    }

    @Test
    public void savesCacheFileAndLoadsItInAFreshService() {
        control.setItemSizeAndState("k", 7, CacheItem.CacheStatus.DOWNLOADED);
        send(service, "SAVE_CACHE", "FILENAME", "saved");
        send(service, "LOAD_CACHE", "FILENAME", "saved");
        // The load waits for the save
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        StartedServices.runUntil(() -> !received("LOADED").isEmpty());
        assertEquals("saved", received("SAVED").get(0).getStringExtra(X + "extra.FILENAME"));
        // After LOADED, the service uses the cache registered under "saved".
        assertEquals("saved", service.currentCacheKey);

        // As in a new process: only the file is left
        AudioCacheService.putCacheMap("saved", null);
        AudioCacheService fresh = startAudioCacheService();
        // An item set before the load is still there afterwards, so loading keeps what the fresh
        // map held.
        fresh.setItemState("fresh", CacheItem.CacheStatus.READY);
        send(fresh, "LOAD_CACHE", "FILENAME", "saved");
        StartedServices.runUntil(() -> received("LOADED").size() == 2);
        assertEquals("saved", received("LOADED").get(1).getStringExtra(X + "extra.FILENAME"));
        assertEquals(7, fresh.getCacheItem("k").getSize());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getCacheItem("k").getStatus());
        assertTrue(fresh.isItemAvailable("fresh"));
        // The map in use is the very one registered under the file name.
        assertSame(AudioCacheService.getCacheMap("saved"), fresh.cacheMap);
    }

    @Test
    public void savesNothingUnchangedOrUnnamedAndReportsMissingCacheFile() {
        // ONLY_IF_CHANGED with nothing changed, and then an empty FILENAME, must each start no
        // saver.
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "extra.FILENAME", "unchanged")
                .putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
        control.setItemState("k", CacheItem.CacheStatus.READY);
        send(service, "SAVE_CACHE", "FILENAME", "");
        assertNull(shadowOf(app).peekNextStartedService());

        // A missing file on LOAD_CACHE is reported as ERROR, unlike the missing file in the merge
        // case below.
        send(service, "LOAD_CACHE", "FILENAME", "missing");
        StartedServices.runUntil(() -> !received("ERROR").isEmpty());
        assertTrue(received("LOADED").isEmpty());
        assertFalse(app.getFileStreamPath("unchanged").exists());
    }

    @Test
    public void importsOldCacheFileAndRecordsMissingOne() throws IOException {
        // A cache file with one item, written directly through AudioCacheMap.save.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("from-old", CacheItem.CacheStatus.READY);
        old.save(app, "old");
        control.setItemState("current", CacheItem.CacheStatus.READY);
        // Loaders are started directly with MERGE_AND_DELETE: one for an existing file and one for
        // a file that was never written.
        for (String name : Arrays.asList("old", "gone")) {
            service.startService(new Intent(service, AudioCacheLoader.class)
                    .putExtra(X + "extra.FILENAME", name)
                    .putExtra(X + "extra.MERGE_AND_DELETE", true));
        }
        // Waits until the merged file has been deleted.
        StartedServices.runUntil(() -> !app.getFileStreamPath("old").exists());

        assertEquals(1, received("LOADED").size());
        assertEquals("old", received("LOADED").get(0).getStringExtra(X + "extra.FILENAME"));
        assertTrue(control.isItemAvailable("from-old"));
        assertTrue(control.isItemAvailable("current"));
        // After the merge, the old map is no longer registered.
        assertNull(AudioCacheService.getCacheMap("old"));
        for (String name : Arrays.asList("old", "gone")) {
            // Both names end up in preferences under "notfound_" plus the name: the merged file as
            // well as the missing one.
            assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + name, false));
        }
        assertTrue(received("ERROR").isEmpty());
    }

    @Test
    public void recordsDownloadInCacheFileNoLongerInUse() throws IOException {
        Intent played = new Intent(X + "test.AUTOPLAY");
        service.switchCache("first", false);
        String a = url("/a.mp3");
        // a is requested while "first" is in use, then the cache is switched twice before it
        // finishes.
        control.download(a, false, true, PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE));
        // A cache file that neither is registered nor exists
        service.switchCache("vanished", false);
        // Unregistered and never saved, so the update for b finds neither a map nor a file.
        AudioCacheService.putCacheMap("vanished", null);
        String b = url("/b.mp3");
        control.download(b, false, false, null);
        service.switchCache("second", false);
        StartedServices.runUntil(() -> !received("DOWNLOADED").isEmpty() && !received("AudioCacheUpdater.broadcast.ERROR").isEmpty());

        // The finished download was recorded in the file of "first", at the path the downloader
        // reported in TO_PATH.
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(a));
        assertEquals(received("DOWNLOADED").get(0).getStringExtra(X + "extra.TO_PATH"), first.getPath(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(a).getStatus());
        assertEquals(a, received("DOWNLOADED").get(0).getStringExtra(X + "extra.FROM_URI"));
        assertEquals(played.getAction(), shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The map of "second", now in use, never received a.
        assertFalse(control.isItemAvailable(a));

        assertEquals(b, received("AudioCacheUpdater.broadcast.ERROR").get(0).getStringExtra(X + "extra.KEY"));
        // The failed update created no cache file.
        assertFalse(app.getFileStreamPath("vanished").exists());
        assertFalse(service.isPending(b));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
