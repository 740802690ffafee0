/*
 * Robolectric tests for the audio cache service and FileDownloader, run against a local HttpServer
 * that chooses its reply by path prefix. A path under /page gets HTML, /missing gets a 404, and
 * /slow sends half the body, then blocks until the release latch opens. Every local broadcast from
 * both senders is recorded as "Sender.ACTION" plus ":status" when present, so tests can assert the
 * order of stages with from(). Error intents are also kept whole for their extras. tearDown opens
 * the latch before stopping the server so a blocked handler can finish.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The body every successful reply sends; downloaded files are compared byte for byte with it,
     * and /slow sends it twice.
     */
    private static final byte[] SONG = "ID3 pretend audio bytes".getBytes();
    /**
     * Action suffixes registered for both the AudioCache and the FileDownloader broadcast
     * prefixes.
     */
    private static final String[] ACTIONS = {"DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DELETED", "SAVED", "LOADED",
            "STATUS_CHANGE", "CANCELLED", "ERROR", "PROGRESS"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<String>();
    private final List<Intent> errors = new ArrayList<Intent>();
    /**
     * Counted down once the slow handler has flushed its first half, so a test knows the download
     * is under way before it sends cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /slow the declared length is twice SONG's, so the client keeps reading and stays
            // blocked until the second copy is written; /missing answers 404 but still writes a
            // body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 2 * SONG.length : SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(SONG);
                if (path.startsWith("/slow")) {
                    body.flush();
                    requested.countDown();
                    release.await();
                    body.write(SONG);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped in an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction("com.QuaveTec.SongsMusicMp3.Insurance.AudioCache.broadcast." + action);
            filter.addAction("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.broadcast." + action);
        }
        // An intent carrying a category that the filter lacks does not match, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                if (intent.getAction().endsWith("AudioCache.broadcast.ERROR")) {
                    errors.add(intent);
                }
                // For example, the action ending in AudioCache.broadcast.STATUS_CHANGE with status
                // QUEUED is recorded as "AudioCache.STATUS_CHANGE:QUEUED".
                received.add(intent.getAction().substring("com.QuaveTec.SongsMusicMp3.Insurance.".length())
                        .replace(".broadcast", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
        cache = AppHost.bindCache();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a slow handler still waiting return before the server shuts
        // down.
        release.countDown();
        server.stop(0);
    }

    /**
     * Keeps one sender's entries in arrival order with the sender and dot removed, so
     * "AudioCache.DOWNLOADED" becomes "DOWNLOADED".
     */
    private List<String> from(String sender) {
        return received.stream().filter(s -> s.startsWith(sender + ".")).map(s -> s.substring(sender.length() + 1))
                .collect(Collectors.toList());
    }

    private void download(String uri) throws Exception {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        AppHost.settle(cache);
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times, sleeping 10 ms and running pending main-looper tasks each time,
        // about five seconds in all. Idling the looper is what delivers posted broadcasts; the
        // final assert fails if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadLandsInCacheFolderAndIsThenAlreadyInCache() throws Exception {
        download(base + "song.mp3");
        File file = new File(cache.getFilePath(base + "song.mp3"));
        assertEquals(new File(cache.cache.getDirectory(), "song.mp3"), file);
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"),
                from("AudioCache"));

        download(base + "song.mp3");
        // The first download's five entries fill indexes 0 to 4, so index 6 is the second entry
        // that the repeat download adds.
        assertEquals("ALREADY_IN_CACHE", from("AudioCache").get(6));
        // An empty uri is expected to leave the service out of the foreground.
        download("");
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Once a current cache file is set, a download is expected to bring a SAVED broadcast.
        cache.setCurrentFile("cache.dat", true);
        download(base + "next.mp3");
        assertTrue(from("AudioCache").contains("SAVED"));
    }

    @Test
    public void htmlAnswerOrMissingTrackEndsInErrorWithNoFile() throws Exception {
        // An HTML content type and a 404 each must end in ERROR with no file left, and with an
        // error intent naming the uri.
        for (String uri : new String[] {base + "page.mp3", base + "missing.mp3"}) {
            download(uri);
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            Intent error = errors.get(errors.size() - 1);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).endsWith(uri));
        }
        // Exactly one ERROR for each of the two uris.
        assertEquals(2, from("AudioCache").stream().filter("ERROR"::equals).count());
    }

    @Test
    public void fileDownloaderReportsEachStageAndRejectsMissingPath() throws Exception {
        File folder = app.getCacheDir();
        // The first run has a target folder and the second lacks EXTRA_TO_PATH. The expected list
        // is therefore the first run's three stages followed by the second run's single ERROR.
        AppHost.run(new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, base + "song.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, folder.getPath()), null);
        AppHost.run(new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, base + "song.mp3"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"), from("FileDownloader"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "song.mp3").toPath()));
    }

    @Test
    public void cancelOfRunningDownloadEndsInCancelledAndOlderCancelIsIgnored() throws Exception {
        File file = new File(app.getCacheDir(), "slow.mp3");
        // Built directly so the test calls onStartCommand itself, with chosen start ids, on a
        // single instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, base + "slow.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, file.getPath()).putExtra(AudioCacheService.EXTRA_TIMESTAMP, 1000L), 0, 1);
        // Waits up to five seconds for the server to be partway through the slow reply.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        Intent cancel = new Intent("com.QuaveTec.SongsMusicMp3.Insurance.FileDownloader.action.CANCEL");
        // One stamp earlier and one later than the 1000 the running download was started with.
        for (long stamp : new long[] {999L, 1001L}) {
            downloader.onStartCommand(new Intent(cancel).putExtra(AudioCacheService.EXTRA_FROM_URI, base + "slow.mp3")
                    .putExtra(AudioCacheService.EXTRA_TIMESTAMP, stamp), 0, 2);
        }
        // a cancel with no extras cancels whatever is running
        downloader.onStartCommand(cancel, 0, 3);
        // a download queued behind the cancelled one still runs
        File next = new File(app.getCacheDir(), "next.mp3");
        downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, base + "next.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, next.getPath()), 0, 4);
        // The queued download has not yet run, so the service must not have stopped itself.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // Lets the slow reply finish so the blocked read returns and the downloader can move on to
        // the queued file.
        release.countDown();
        await(() -> from("FileDownloader").contains("DOWNLOADED"));
        List<String> stages = from("FileDownloader");
        assertEquals(3, stages.stream().filter("CANCELLED"::equals).count());
        // the cancelled download ends as CANCELLED just before the queued one starts
        assertEquals("CANCELLED", stages.get(stages.lastIndexOf("DOWNLOADING") - 1));
        // Half of the slow body had arrived, yet the cancelled download must leave no file behind.
        assertFalse(file.exists());
        assertArrayEquals(SONG, Files.readAllBytes(next.toPath()));
    }

    @Test
    public void deleteRemovesDownloadedFileAndResetsItem() throws Exception {
        String uri = base + "song.mp3";
        download(uri);
        File file = new File(cache.getFilePath(uri));
        app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        AppHost.settle(cache);
        // The DELETED broadcast is waited for with await rather than read right after settle.
        await(() -> from("AudioCache").contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isReady(uri));
        assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void savedCacheComesBackInNewServiceAndMissingCacheFileIsAnError() throws Exception {
        String uri = base + "song.mp3";
        // Setting the current file before downloading is what lets the save below write the item
        // into cache.dat.
        cache.setCurrentFile("cache.dat", true);
        download(uri);
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        AppHost.settle(cache);
        assertTrue(from("AudioCache").contains("SAVED"));

        // The fresh service below must still find the uri and the same path after putCache is
        // given null for cache.dat.
        AudioCacheService.putCache("cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setCurrentFile("cache.dat", true);
        AppHost.settle(fresh);
        assertTrue(fresh.isReady(uri));
        assertEquals(cache.getFilePath(uri), fresh.getFilePath(uri));

        // Cleared so the next assertion sees only the broadcasts of the load of a file that does
        // not exist.
        received.clear();
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "absent.dat"));
        AppHost.settle(fresh);
        assertEquals(List.of("ERROR"), from("AudioCache"));
    }

    @Test
    public void makingARegisteredFileCurrentDeletesItsFileThatTheMergeDrops() throws Exception {
        // The map registered for m.dat has "track" downloaded at old.mp3, while the current map
        // points "track" at /new/track.mp3. Making m.dat current must keep the current path and
        // delete the file the merge drops.
        File dropped = new File(app.getFilesDir(), "old.mp3");
        assertTrue(dropped.createNewFile());
        AudioCacheMap registered = new AudioCacheMap(null);
        registered.setFilePath("track", dropped.getPath());
        registered.setDownloaded("track", true);
        AudioCacheService.putCache("m.dat", registered);
        cache.cache.setFilePath("track", "/new/track.mp3");
        cache.setItemFlag("track", true);

        cache.setCurrentFile("m.dat", true);
        await(() -> from("AudioCache").contains("DELETED"));
        assertFalse(dropped.exists());
        assertEquals("/new/track.mp3", cache.getFilePath("track"));
    }

    @Test
    public void downloadForAnotherCacheFileIsMarkedThereAndAutoplays() throws Exception {
        String uri = base + "song.mp3";
        cache.setCurrentFile("a.dat", true);
        AppHost.settle(cache);
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Started while a.dat is current; the current file is switched to b.dat before the
        // download settles.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        cache.setCurrentFile("b.dat", false);
        AppHost.settle(cache);

        // The finished download is marked in a.dat on disk, not in b.dat's map, and the autoplay
        // intent still fires.
        assertTrue(AudioCacheLoader.read(app, "a.dat").isDownloaded(uri));
        assertFalse(cache.isReady(uri));
        // The shadow records app-wide broadcasts, not local ones, so the autoplay intent is the
        // first entry there.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(from("AudioCache").contains("DOWNLOADED"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReachesTheMapAndHearsStatusChanges() {
        Intent intent = new Intent(app, AudioCacheService.class);
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) cache.onBind(intent)).getService();
        List<String> heard = new ArrayList<String>();
        manager.setStatusListener((uri, status) -> heard.add(uri + ":" + status));
        // Setting the same status twice must notify the listener only once, and setting the flag
        // must not notify it at all.
        manager.setItemStatus("track", CacheItem.Status.QUEUED);
        manager.setItemStatus("track", CacheItem.Status.QUEUED);
        manager.setItemFlag("track", true);
        assertEquals(List.of("track:QUEUED"), heard);
        assertEquals(CacheItem.Status.QUEUED, manager.getItem("track").status);
        assertTrue(manager.isReady("track"));
        // An item with no path set reports "" rather than null.
        assertEquals("", manager.getFilePath("track"));
        assertFalse(manager.hasItem("other"));
    }
}
