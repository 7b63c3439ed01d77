/*
 * Tests AudioCacheService and the downloader, loader, saver and updater it starts, run by
 * AndroidHost against a loopback HTTP server. setUp points java.io.tmpdir at a per-test folder and
 * serves fixed random audio bytes, an HTML page, a 404, and a gated file whose answer waits on a
 * latch. It then binds a fresh service, so each test drives the same AudioCache through its
 * methods or through action intents, runs the host, and checks files, item statuses, notifications
 * and the local broadcasts the host recorded. tearDown undoes it in reverse: receivers, service,
 * static indexes, gate, server and tmpdir.
 */
package com.dravotra.djtiktoketham.offline;

import static com.dravotra.djtiktoketham.offline.CacheItem.CacheItemStatus.CANCELLED;
import static com.dravotra.djtiktoketham.offline.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.dravotra.djtiktoketham.offline.CacheItem.CacheItemStatus.DOWNLOADING;
import static com.dravotra.djtiktoketham.offline.CacheItem.CacheItemStatus.ERROR;
import static com.dravotra.djtiktoketham.offline.CacheItem.CacheItemStatus.QUEUED;
import static com.dravotra.djtiktoketham.offline.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravotra.djtiktoketham.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * AudioCacheService with the downloader, loader, saver and updater it starts, run by AndroidHost
 * against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix from which the test builds every action, extra and broadcast name it sends to
     * or expects from the service.
     */
    private static final String P = "com.dravotra.djtiktoketham.offline.";
    private static final String EXTRA = P + "extra.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    /**
     * Every index name these tests pass to setActiveFile, requestMerge or LOAD_CACHE;
     * forgetIndexes clears each one so no index survives into the next test.
     */
    private static final String[] INDEXES = {"index", "a", "b", "first", "other"};

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled from seed 1 in setUp, so each run serves the same 20 KiB body and a downloaded file
     * can be compared byte for byte.
     */
    private final byte[] audio = new byte[20 * 1024];
    /**
     * Counted down once, after which it stays open; tearDown counts it down too so a handler still
     * waiting on /gated.mp3 returns before the server stops.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Receivers added by onBroadcast; tearDown unregisters them so none outlives its test.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private String tmpdir;
    private HttpServer server;
    private AndroidHost host;
    private AudioCache cache;

    private String song;
    private String other;
    private String page;
    private String missing;
    private String gated;

    @Before
    public void setUp() throws Exception {
        // Saved so tearDown can restore it; the cache directory is resolved under this property,
        // which is why the test at the cache-directory check expects tmp/audio.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        new Random(1).nextBytes(audio);
        // Port 0 lets the system pick a free port, read back below to build the URLs; a backlog of
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/gated.mp3")) {
                try {
                    // Waits at most ten seconds and then answers anyway, so a test whose gate is
                    // never opened still finishes.
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the server thread instead of dropping it.
                    Thread.currentThread().interrupt();
                }
            }
            // Only /page.mp3 answers with HTML, which the error test expects to be reported with
            // "text/html" in its message.
            boolean html = path.equals("/page.mp3");
            byte[] body = html ? "<html>Sorry</html>".getBytes() : audio;
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
                // A known length is sent as Content-Length, which lets the download notification
                // reach a maximum of audio.length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.mp3";
        other = base + "other.mp3";
        page = base + "page.mp3";
        missing = base + "missing.mp3";
        gated = base + "gated.mp3";
        newHost();
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        }
        host.cacheService.onDestroy();
        forgetIndexes();
        gate.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * DOWNLOAD is sent with autoplay; enqueueDownload adds a second URL; one run then finishes
     * both.
     */
    @Test
    public void downloadActionAndEnqueueDownloadFetchTheFilesShowProgressAndAutoplay() throws Exception {
        List<Object[]> progress = new ArrayList<>();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Reads the notification at the moment each PROGRESS broadcast arrives and keeps the URI,
        // progress, maximum and text for the checks below.
        onBroadcast(P + "FileDownloader.broadcast.PROGRESS", intent -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            progress.add(new Object[] {intent.getStringExtra(EXTRA + "FROM_URI"), shown.extras.getInt(Notification.EXTRA_PROGRESS),
                    shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()});
        });
        // The test counts how often this broadcast is sent; exactly one is expected, from the
        // download that asked for autoplay.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // Started but not handed to the service yet; host.run below delivers both downloads
        // together.
        host.app.startService(action("DOWNLOAD", song).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        assertTrue(cache.enqueueDownload(other));
        host.run();

        for (String url : new String[] {other, song}) {
            assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
            assertEquals(DOWNLOADED, cache.getCacheItem(url).status);
            assertTrue(cache.containsEntry(url));
            // Keeps the last progress entry for this URL, which must show the whole file done and
            // its file name.
            Object[] last = null;
            for (Object[] shown : progress) {
                last = url.equals(shown[0]) ? shown : last;
            }
            assertArrayEquals(new Object[] {url, audio.length, audio.length, cache.getFileName(url)}, last);
        }
        // Broadcasts for other are expected before those for song.
        assertEquals(Arrays.asList(other, song), uris(host.sent(BROADCAST + "DOWNLOADING")));
        assertEquals(Arrays.asList(other, song), uris(host.sent(BROADCAST + "DOWNLOADED")));
        assertEquals(cache.getFilePath(song), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Once all downloads end, the service leaves the foreground and the notification is gone.
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
    }

    @Test
    public void aCachedUrlIsNotFetchedAgainUnlessItsFileIsGoneAndNothingIsQueuedOffline() {
        cache.enqueueDownload(song);
        host.run();
        File file = new File(cache.getFilePath(song));

        // A URL already cached makes startDownload return true without starting any service; the
        // answer comes as ALREADY_IN_CACHE and the item is READY.
        assertTrue(cache.startDownload(song, false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.run();
        assertEquals(song, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(READY, cache.getCacheItem(song).status);

        // With its file gone the same call downloads again, so DOWNLOADED has been sent twice in
        // all.
        assertTrue(file.delete());
        assertTrue(cache.startDownload(song, false, false, null));
        host.run();
        assertTrue(file.exists());
        assertEquals(2, host.sent(BROADCAST + "DOWNLOADED").size());

        // A null active network means offline: nothing is started, the URL is not tracked and the
        // service is not in the foreground.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(other, false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(cache.isTracked(other));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void anHtmlOrMissingAnswerIsAnErrorAndLeavesNoFile() {
        cache.enqueueDownload(page);
        cache.enqueueDownload(missing);
        host.run();

        List<Intent> errors = host.sent(BROADCAST + "ERROR");
        assertEquals(2, errors.size());
        // The message must name the content type for the HTML answer and the status code for the
        // missing one.
        String[] said = {"text/html", "404"};
        for (int i = 0; i < 2; i++) {
            String url = errors.get(i).getStringExtra(EXTRA + "FILE");
            assertEquals(i == 0 ? page : missing, url);
            assertTrue(errors.get(i).getStringExtra(EXTRA + "ERROR_MESSAGE").contains(said[i]));
            assertEquals(ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.containsEntry(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
            // Neither the final file nor its .part file may remain after an error.
            assertFalse(new File(cache.getFilePath(url) + ".part").exists());
        }
        assertTrue(host.sent(BROADCAST + "DOWNLOADED").isEmpty());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void deleteActionRemovesTheFileAndUnsavesTheItem() {
        cache.enqueueDownload(song);
        host.run();
        File file = new File(cache.getFilePath(song));

        host.app.startService(action("DELETE", song));
        // Waits for the DELETED broadcast itself rather than only for the host's services to
        // finish.
        host.runUntil(() -> !host.sent(BROADCAST + "DELETED").isEmpty());

        assertFalse(file.exists());
        assertEquals(song, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // The file is gone but the item stays tracked, as READY and no longer saved.
        assertEquals(READY, cache.getCacheItem(song).status);
        assertFalse(cache.containsEntry(song));
        assertTrue(cache.isTracked(song));
    }

    @Test
    public void cancelDownloadCancelsAQueuedDownload() {
        assertTrue(cache.startDownload(gated, false, false, null));
        cache.cancelDownload(gated);
        // The server holds its answer until the host has handed the downloader both intents.
        new Handler(Looper.getMainLooper()).post(gate::countDown);
        host.run();

        // The queued download ends CANCELLED with no file and no DOWNLOADED broadcast.
        assertEquals(CANCELLED, cache.getCacheItem(gated).status);
        assertFalse(new File(cache.getFilePath(gated)).exists());
        assertTrue(host.sent(BROADCAST + "DOWNLOADED").isEmpty());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aSavedIndexIsLoadedByANewServiceAndAnUnchangedOneIsNotSavedAgain() {
        // Running after setActiveFile lets the index be set up before items are changed.
        cache.setActiveFile("index");
        host.run();
        cache.setProgressWithStatus(song, 40, DOWNLOADING);
        cache.setSavedFlag(song, true);
        // With ONLY_IF_CHANGED the second identical save writes nothing, so only one SAVED
        // broadcast is seen.
        Intent save = action("SAVE_CACHE", null).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.send(save);
        assertEquals("index", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.send(save);
        assertEquals(1, host.sent(BROADCAST + "SAVED").size());

        // Stands in for a restart: the old service is destroyed, the static index registry
        // cleared, and a new service bound.
        host.cacheService.onDestroy();
        forgetIndexes();
        newHost();
        host.send(action("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "index"));
        // Called after LOAD_CACHE with the same name; the loaded item keeps its DOWNLOADING status
        // and progress of 40.
        cache.setActiveFile("index");

        // The index the loader read is taken as it is, not read again.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(DOWNLOADING, cache.getCacheItem(song).status);
        assertEquals(40, cache.getCacheItem(song).progress);
        assertTrue(cache.containsEntry(song));
    }

    @Test
    public void anotherActiveFileSavesTheOldIndexAndMergeTakesInASavedOne() throws Exception {
        // Each setActiveFile is followed by a run so the loader or saver it starts finishes first.
        cache.setActiveFile("a");
        host.run();
        cache.setSavedFlag(song, true);
        cache.setStatus(song, DOWNLOADED);

        // Switching to "b" saves "a" to app storage, where song is found, while the new index does
        // not track song.
        cache.setActiveFile("b");
        host.run();
        assertEquals("a", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(host.app.openFileInput("a")).containsEntry(song));
        assertFalse(cache.isTracked(song));

        // Queued before the merge to show the merge keeps items already tracked.
        cache.setStatus(other, QUEUED);
        cache.requestMerge("a");
        // The condition treats the merge as done once file "a" is gone from app storage.
        host.runUntil(() -> !host.app.getFileStreamPath("a").exists());
        assertEquals("a", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.containsEntry(song));
        assertEquals(QUEUED, cache.getCacheItem(other).status);
    }

    @Test
    public void theFirstActiveFileKeepsADownloadStartedBeforeIt() throws Exception {
        // Started before any active file exists; after setActiveFile the finished item is in both
        // the live index and the saved file.
        assertTrue(cache.startDownload(song, false, false, null));
        cache.setActiveFile("index");
        host.run();

        assertEquals(song, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(cache.containsEntry(song));
        assertTrue(AudioCacheMap.read(host.app.openFileInput("index")).containsEntry(song));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aDownloadEndingAfterTheActiveFileChangedIsRecordedInItsOwnIndex() throws Exception {
        // The download starts while "first" is active and ends after "other" has taken its place.
        cache.setActiveFile("first");
        host.run();
        assertTrue(cache.startDownload(gated, false, false, null));
        cache.setActiveFile("other");
        // The download answers once "first" is saved, so the updater's save comes after it.
        onBroadcast(BROADCAST + "SAVED", intent -> gate.countDown());
        host.run();

        // The result is written to the index that was active when the download began, with its
        // file present, and the current index does not track it.
        CacheItem item = AudioCacheMap.read(host.app.openFileInput("first")).getItem(gated);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertTrue(new File(item.path).isFile());
        assertEquals(gated, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isTracked(gated));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void theBoundCacheReportsAndUpdatesItsItems() {
        assertTrue(cache.startDownload(song, false, false, null));
        // The cache directory follows the java.io.tmpdir set in setUp.
        assertEquals(new File(tmp.getRoot(), "audio").getPath(), cache.getCacheDirectory());
        assertTrue(cache.getFileName(song).endsWith("song.mp3"));
        assertEquals(new File(cache.getCacheDirectory(), cache.getFileName(song)).getPath(), cache.getFilePath(song));
        assertEquals(QUEUED, cache.getCacheItem(song).status);

        // A progress update alone does not make containsEntry true; setting the saved flag does.
        cache.setProgressWithStatus(other, 40, DOWNLOADING);
        assertEquals(40, cache.getCacheItem(other).progress);
        assertEquals(DOWNLOADING, cache.getCacheItem(other).status);
        assertFalse(cache.containsEntry(other));
        cache.setSavedFlag(other, true);
        cache.setStatus(other, ERROR);
        assertTrue(cache.containsEntry(other));
        assertEquals(ERROR, cache.getCacheItem(other).status);

        // An untracked URL reports READY and an empty path.
        assertFalse(cache.isTracked(page));
        assertEquals(READY, cache.getCacheItem(page).status);
        assertEquals("", cache.getFilePath(page));
        // Delivers the STATUS_CHANGE broadcasts still queued on the main looper; querying page
        // adds none.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> changes = new ArrayList<>();
        for (Intent change : host.sent(BROADCAST + "STATUS_CHANGE")) {
            changes.add(change.getStringExtra(EXTRA + "FILE") + " " + change.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList(song + " QUEUED", other + " DOWNLOADING", other + " ERROR"), changes);
    }

    @Test
    public void pastTheSizeLimitTheOldestFileIsDeleted() {
        cache.enqueueDownload(song);
        host.run();
        File file = new File(cache.getFilePath(song));

        // Song plus keys 1 to size-1 fill the cache to its default size, e.g. a size of 4 gives
        // song and key1 to key3; the file survives until "last" goes one past the limit and evicts
        // the oldest, song.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            cache.setStatus("key" + i, READY);
        }
        assertTrue(file.exists());
        assertTrue(cache.isTracked(song));
        cache.setStatus("last", READY);
        host.run();

        assertFalse(file.exists());
        assertFalse(cache.isTracked(song));
        assertEquals(song, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    private void newHost() {
        // The host records only these broadcasts, so the tests can read each by action name.
        String[] actions = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = BROADCAST + actions[i];
        }
        host = new AndroidHost(actions);
        // One-element array so the connection callback can hand back the bound cache.
        AudioCache[] bound = new AudioCache[1];
        // AndroidHost registered the service's binder for this component, so binding returns it
        // directly.
        host.app.bindService(action("START", null), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCache>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs on the main looper, so it must be idled before bound[0] is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        cache = bound[0];
    }

    /**
     * AudioCacheService keeps indexes by name in a static map; a new service must read them again.
     */
    private static void forgetIndexes() {
        for (String name : INDEXES) {
            // Storing null for each name drops it from the service's static map.
            AudioCacheService.registerCache(name, null);
        }
    }

    private Intent action(String name, String uri) {
        // Explicitly targets AudioCacheService; FROM_URI is null for actions that take no URL.
        return new Intent(P + "AudioCache.action." + name, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Receives the local broadcast after the service and the host have.
     */
    private void onBroadcast(String action, Consumer<Intent> consumer) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        IntentFilter filter = new IntentFilter(action);
        // The default category is added to match how the host's own filter is built.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    private Intent last(String name) {
        List<Intent> sent = host.sent(BROADCAST + name);
        // Fails with the action's name when it was never broadcast, instead of throwing an index
        // error.
        assertFalse(name + " was not broadcast", sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    private static List<String> uris(List<Intent> intents) {
        List<String> uris = new ArrayList<>();
        for (Intent intent : intents) {
            uris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return uris;
    }
}
