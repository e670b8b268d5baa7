package com.almedor.sja_ma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Job 11: the cache groups of the context menu on the playlist's rows, AudioCacheService's
 * intents, the merge of the activity's own cache file, against a server on 127.0.0.1:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String URI = "http://localhost:8000/track1.mp3";
    private static final int URL_ROW = 1;
    /**
     * 48 KB lets the handler send a first part of 8 KB and hold back the rest, so progress can be
     * caught at exactly 8192.
     */
    private static final byte[] BODY = new byte[48 * 1024];

    private HttpServer server;
    private ExecutorService executor;
    /**
     * contentType, code and gate are volatile because the server reads them on its executor's
     * threads while the test thread writes them.
     */
    private volatile String contentType = "audio/mpeg";
    private volatile int code = 200;
    /** When set, the body stops after its first 8 KB until this opens. */
    private volatile CountDownLatch gate;
    private ActivityController<Audio500452> controller;
    private Audio500452 activity;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each byte holds its index mod 256, so a saved file with bytes shifted or missing would
        // differ from BODY.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        executor = Executors.newCachedThreadPool();
        // Port 8000 is the one that all the test URIs name.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.setExecutor(executor);
        server.createContext("/track1.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A 200 announces BODY.length, which becomes the notification's progress maximum; any
            // other code sends -1, meaning no body.
            exchange.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(BODY, 0, 8192);
                    out.flush();
                    // With a gate set, the handler waits up to 5 seconds after the first 8192
                    // bytes, which leaves the download at a known point.
                    if (gate != null) {
                        gate.await(5, TimeUnit.SECONDS);
                    }
                    out.write(BODY, 8192, BODY.length - 8192);
                }
            } catch (InterruptedException e) {
                // InterruptedException cannot leave the handler as it is, so it is wrapped in the
                // IOException the handler may throw.
                throw new IOException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter("com.almedor.sja_ma.AudioCache.broadcast.ERROR");
        filter.addAction("com.almedor.sja_ma.AudioCache.broadcast.SAVED");
        // The default category is added so that broadcasts which carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a handler that is still waiting finish before the server is
        // stopped.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    public void downloadShowsItsStatusesOnTheRowAndAProgressNotification() throws Exception {
        launch();
        gate = new CountDownLatch(1);
        choose(12, URL_ROW);
        // The downloader has not been started yet, so after the main looper idles the row still
        // reads queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.playlist_row_status_queued), rowStatus());

        startDownloader();
        NotificationManager manager = (NotificationManager)
            Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first 8192 bytes arrive and then the server holds, so progress stops at exactly 8192
        // while the maximum is the announced length.
        await(() -> {
            Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == 8192;
        });
        assertEquals(BODY.length, shadowOf(manager).getNotification(R.id.audio_download_notification)
            .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(text(R.string.playlist_row_status_downloading), rowStatus());

        // Once the gate opens the rest arrives. The finished file must sit under the base folder
        // with .mp3, match BODY byte for byte, and leave no .part file behind.
        gate.countDown();
        Host.run();
        assertEquals(text(R.string.playlist_row_status_downloaded), rowStatus());
        String path = cache().getPath(URI);
        assertTrue(path, path.startsWith(cache().cacheMap.getBaseDir() + "/") && path.endsWith(".mp3"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        launch();
        // Group 11 downloads and then plays, so the service plays the local file rather than
        // streaming the URI.
        choose(11, URL_ROW);
        Host.run();
        AudioService audio = Host.service(AudioService.class);
        assertTrue(cache().isDownloaded(URI));
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(URI, audio.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch();
        gate = new CountDownLatch(1);
        choose(12, URL_ROW);
        startDownloader();
        // Cancel (group 13) is sent only once the status reads DOWNLOADING. The second
        // startDownloader hands the cancel intent over while the first transfer is still held.
        await(() -> cache().cacheMap.getStatus(URI) == CacheItem.Status.DOWNLOADING);
        choose(13, URL_ROW);
        startDownloader();
        gate.countDown();
        Host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache().cacheMap.getStatus(URI));
        assertEquals(text(R.string.playlist_row_status_cancelled), rowStatus());
        assertFalse(cache().isDownloaded(URI));
        assertFalse(new File(cache().getPath(URI)).exists());
        assertFalse(new File(cache().getPath(URI) + ".part").exists());
    }

    @Test
    public void removeDeletesTheFileAndStreamsAndAssetsAreRefused() throws Exception {
        launch();
        // Row 0 is an asset and row 2 a stream. Download (group 12) on either one is reported as
        // handled, but it starts no service and adds no cache record.
        for (int row : new int[] {0, 2}) {
            RoboMenuItem item = new RoboMenuItem(row);
            item.setGroupId(12);
            assertTrue(activity.onContextItemSelected(item));
        }
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        assertFalse(cache().hasItem("silence.wav"));
        assertFalse(cache().hasItem("http://localhost:8000/stream"));

        choose(12, URL_ROW);
        Host.run();
        File file = new File(cache().getPath(URI));
        assertTrue(file.exists());
        // a download of a file already in the cache leaves no downloading notification
        assertTrue(cache().downloadSimple(URI));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Group 19 removes the download: the file is deleted and the row returns to the ready
        // status.
        choose(19, URL_ROW);
        Host.run();
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(URI));
        assertEquals(text(R.string.playlist_row_status_ready), rowStatus());

        // a delete that ends after the service is gone resets the item in its map
        choose(12, URL_ROW);
        Host.run();
        // The map is taken before onDestroy so that the reset can be checked on it after the
        // service is gone.
        AudioCacheMap map = cache().cacheMap;
        assertTrue(cache().deleteDownload(URI));
        cache().onDestroy();
        Host.run();
        assertFalse(map.isDownloaded(URI));
    }

    @Test
    public void htmlOrAnHttpErrorEndsInError() throws Exception {
        launch();
        // An HTML content type must fail the download, with the ERROR message naming the type. A
        // 404 then fails with the code in the message and leaves no file at the created path.
        contentType = "text/html";
        choose(12, URL_ROW);
        Host.run();
        assertEquals(CacheItem.Status.ERROR, cache().cacheMap.getStatus(URI));
        assertTrue(lastError(), lastError().contains("text/html"));

        contentType = "audio/mpeg";
        code = 404;
        choose(12, URL_ROW);
        Host.run();
        assertEquals(CacheItem.Status.ERROR, cache().cacheMap.getStatus(URI));
        assertTrue(lastError(), lastError().contains("404"));
        assertFalse(cache().isDownloaded(URI));
        assertFalse(new File(cache().cacheMap.createPath(URI)).exists());
    }

    @Test
    public void saveLoadAndARestartFindTheDownloadAgain() throws Exception {
        launch();
        choose(12, URL_ROW);
        Host.run();
        cacheIntent("SAVE_CACHE", "copy.dat");
        assertEquals("copy.dat", broadcasts.get(broadcasts.size() - 1)
            .getStringExtra("com.almedor.sja_ma.extra.FILENAME"));
        // Registering null under copy.dat before each load means the map that getCacheMap then
        // returns can only have come from that load.
        AudioCacheService.registerCacheMap("copy.dat", null);
        cacheIntent("LOAD_CACHE", "copy.dat");
        assertTrue(AudioCacheService.getCacheMap("copy.dat").isDownloaded(URI));
        // the loaded file becomes the current one, and it can be loaded again
        assertEquals("copy.dat", cache().currentFilename);
        AudioCacheService.registerCacheMap("copy.dat", null);
        cacheIntent("LOAD_CACHE", "copy.dat");
        assertTrue(AudioCacheService.getCacheMap("copy.dat").isDownloaded(URI));
        broadcasts.clear();
        // Loading a file that was never saved broadcasts ERROR.
        cacheIntent("LOAD_CACHE", "missing.dat");
        assertEquals("com.almedor.sja_ma.AudioCache.broadcast.ERROR", broadcasts.get(0).getAction());

        // the activity goes, the unbound cache service is destroyed and the maps are forgotten
        controller.pause().stop().destroy();
        cache().onDestroy();
        Host.run();
        // After Host.start and a fresh launch, the service must still know the download, and its
        // file must still exist.
        Host.start();
        launch();
        assertTrue(cache().isDownloaded(URI));
        assertTrue(new File(cache().getPath(URI)).exists());
    }

    @Test
    public void theActivityCacheFileIsMergedOnceAndDeleted() throws Exception {
        // An old map with one downloaded record, whose path is relative, is saved under
        // Audio500452_cache.dat before the launch.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://localhost:8000/old.mp3", "old.mp3");
        old.setDownloaded("http://localhost:8000/old.mp3", true);
        old.save(Host.app(), "Audio500452_cache.dat");
        File oldFile = Host.app().getFileStreamPath("Audio500452_cache.dat");

        launch();
        // Launching merges that file into the service's map and deletes it. The merged record then
        // survives a save and a reload of AudioService.CACHE_FILENAME.
        assertFalse(oldFile.exists());
        assertTrue(cache().isDownloaded("http://localhost:8000/old.mp3"));
        cacheIntent("SAVE_CACHE", "");
        assertTrue(AudioCacheMap.load(Host.app(), AudioService.CACHE_FILENAME)
            .isDownloaded("http://localhost:8000/old.mp3"));

        old.save(Host.app(), "Audio500452_cache.dat");
        // When the file is written again and only the same activity is restarted, it is not
        // merged, so it still exists.
        controller.pause().stop().start().resume();
        Host.run();
        assertTrue(oldFile.exists());
    }

    private void launch() throws ClassNotFoundException {
        controller = Host.launch();
        activity = controller.get();
    }

    private AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /** Picks the row's context menu entry of that group. */
    private void choose(int group, int row) {
        TrackInfoTest.chooseFromContextMenu(activity, row, group);
    }

    /** Hands the next started intent, one for FileDownloader, to it without waiting for it. */
    private void startDownloader() {
        // After checking that the next started intent targets FileDownloader, it calls that
        // service's onStartCommand directly with start id 1000.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
        Host.service(FileDownloader.class).onStartCommand(intent, 0, 1000);
    }

    private void cacheIntent(String action, String filename) {
        // Sends an AudioCache action with its FILENAME extra to AudioCacheService, then lets it
        // run.
        Host.app().startService(new Intent("com.almedor.sja_ma.AudioCache.action." + action, null,
            Host.app(), AudioCacheService.class)
            .putExtra("com.almedor.sja_ma.extra.FILENAME", filename));
        Host.run();
    }

    private String lastError() {
        // Returns the message of the last ERROR broadcast, carried in the FILE extra, or null if
        // none came.
        String message = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".ERROR")) {
                message = intent.getStringExtra("com.almedor.sja_ma.extra.FILE");
            }
        }
        return message;
    }

    private String text(int id) {
        return activity.getString(id);
    }

    private String rowStatus() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // A height of 1600 pixels lays out enough rows for the url row's holder to exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return ((TextView) list.findViewHolderForAdapterPosition(URL_ROW).itemView
            .findViewById(R.id.playlist_row_status)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 5 seconds, idling the main looper between checks, because the server
        // answers on its own threads.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
