/*
 * Robolectric tests of the audio cache against a local HTTP server. They cover FileDownloader's
 * broadcasts, file output and cancelling, and AudioCacheService's download, cancel, delete, save
 * and reload. They also cover merging an old per-screen cache file and switching the cache file
 * during a download. The server serves /a.mp3 at once and /slow.mp3 in two halves, held between
 * them by two latches so a cancel lands mid-download every time. Each test gets a new Host and a
 * cleared cache map, and tearDown releases the slow handler before stopping the server.
 */
package com.mivorio.dev847049.app961748;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String APP = "com.mivorio.dev847049.app961748.";
    /**
     * 1000 bytes, filled with 7 in setUp, so a written file can be compared byte for byte.
     */
    private static final byte[] BODY = new byte[1000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by the slow handler once its first 500 bytes are out, telling the test the
     * download is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Counted down by the test or by tearDown to let the slow handler send its last 500 bytes; the
     * handler waits at most 10 seconds.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The cache maps are kept in a static that outlives a test.
        host = new Host();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // External storage reads as mounted for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(BODY, (byte) 7);

        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is announced, so the client can tell the 1000-byte body is
            // complete.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // Sends half of its body, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 500);
            // Flushing pushes the first half to the client before the handler blocks.
            out.flush();
            slowRequested.countDown();
            try {
                slowReleased.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt fails the exchange as an IOException, the one checked exception the
                // handler may throw.
                throw new IOException(e);
            }
            out.write(BODY, 500, 500);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting, so stopping the server is not held up
        // by it.
        slowReleased.countDown();
        host.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Broadcasts record(String prefix, String... names) {
        String[] actions = new String[names.length];
        // Each short name becomes a full action by joining it to the prefix.
        for (int i = 0; i < names.length; i++) actions[i] = prefix + names[i];
        return new Broadcasts(actions);
    }

    private static Intent download(String fromUri, File to) {
        // A FileDownloader start intent carrying the source URL and the target path as extras.
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(APP + "extra.FROM_URI", fromUri).putExtra(APP + "extra.TO_PATH", to.getPath());
    }

    @Test
    public void fileDownloaderDownloadsReportsErrorsAndCancels() throws Exception {
        Broadcasts got = record(APP + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED");
        File a = new File(app.getCacheDir(), "a.mp3");
        Host.drain(host.start(download(url("/a.mp3"), a)));
        // A good download reports DOWNLOADING, PROGRESS and DOWNLOADED in that order, and the file
        // holds exactly the served bytes.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), got.actions());
        assertArrayEquals(BODY, Files.readAllBytes(a.toPath()));

        got.received.clear();
        // Binding and then closing a socket leaves a port with nothing listening, so the download
        // fails and only DOWNLOADING and ERROR are expected.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Host.drain(host.start(download("http://127.0.0.1:" + closed.getLocalPort() + "/x.mp3", new File(app.getCacheDir(), "x.mp3"))));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), got.actions());

        got.received.clear();
        File slow = new File(app.getCacheDir(), "slow.mp3");
        FileDownloader downloader = host.start(download(url("/slow.mp3"), slow));
        // Waits until half the body has been sent, so the cancel below arrives while the download
        // runs.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        host.start(new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(APP + "extra.FROM_URI", url("/slow.mp3")));
        // The handler is released only after the cancel has been delivered, so the download cannot
        // finish first.
        slowReleased.countDown();
        Host.drain(downloader);
        assertTrue(got.actions().contains("CANCELLED"));
        assertFalse(got.actions().contains("DOWNLOADED") || got.actions().contains("ERROR"));
        // A cancelled download leaves neither the target nor its .part file behind.
        assertFalse(slow.exists() || new File(slow.getPath() + ".part").exists());

        // A cancel with no extras cancels whatever runs.
        got.received.clear();
        host.start(new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        // Nothing is running here, so the only broadcast is CANCELLED.
        assertEquals(Arrays.asList("CANCELLED"), got.actions());
    }

    @Test
    public void audioCacheServiceDownloadsCancelsDeletesSavesAndLoads() throws Exception {
        String a = url("/a.mp3"), slow = url("/slow.mp3");
        ServiceController<AudioCacheService> controller = host.restart(AudioCacheService.class);
        AudioCacheService service = controller.get();
        // The cache file is chosen first, and the queued work is run before any download is
        // requested.
        service.switchFile("test_cache.dat");
        host.run();

        // The DOWNLOAD intent goes through onStartCommand with start id 1; later commands use ids
        // 2 to 4.
        controller.withIntent(new Intent(APP + "AudioCache.action.DOWNLOAD").putExtra(APP + "extra.FROM_URI", a)).startCommand(0, 1);
        host.run();
        assertTrue(service.isCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(a).state);
        File aFile = new File(service.getCachePath(a));
        assertArrayEquals(BODY, Files.readAllBytes(aFile.toPath()));
        // A file already in the cache is not downloaded again, and the next download to end saves.
        assertTrue(service.enqueueDownload(a));
        Broadcasts saved = record(APP + "AudioCache.broadcast.", "SAVED");
        // The query string makes this URL a different cache key from a.
        assertTrue(service.enqueueDownload(a + "?again"));
        host.run();
        assertEquals(Arrays.asList("SAVED"), saved.actions());

        assertTrue(service.enqueueDownload(slow));
        // enqueueDownload started FileDownloader; the test takes that start intent and runs it
        // through the host so it can control when the download finishes.
        FileDownloader downloader = host.start(shadowOf(app).getNextStartedService());
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // Idling the main looper lets pending main-thread work run before the DOWNLOADING state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(slow).state);
        service.cancelDownload(slow);
        // Delivers the cancel intent that cancelDownload started, while the slow handler is still
        // held.
        host.start(shadowOf(app).getNextStartedService());
        slowReleased.countDown();
        Host.drain(downloader);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
        // Neither the cache file nor its .part file survives the cancel.
        assertFalse(new File(service.getCachePath(slow)).exists() || new File(service.getCachePath(slow) + ".part").exists());

        controller.withIntent(new Intent(APP + "AudioCache.action.DELETE").putExtra(APP + "extra.FROM_URI", a)).startCommand(0, 2);
        // Deletion is not finished when startCommand returns, so the test waits for isCached to
        // turn false.
        host.await(() -> !service.isCached(a));
        assertFalse(aFile.exists());
        assertEquals(CacheItem.CacheState.NONE, service.getItem(a).state);

        saved.received.clear();
        controller.withIntent(new Intent(APP + "AudioCache.action.SAVE_CACHE")).startCommand(0, 3);
        // A change made while the save runs is still due once it has ended.
        Thread.sleep(2);
        service.setItemStatus(slow, CacheItem.CacheState.CANCELLED);
        host.run();
        Thread.sleep(2);
        // With ONLY_IF_CHANGED, a second save happens only because of the change above, so exactly
        // two SAVED broadcasts are expected.
        controller.withIntent(new Intent(APP + "AudioCache.action.SAVE_CACHE").putExtra(APP + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 4);
        host.run();
        assertEquals(Arrays.asList("SAVED", "SAVED"), saved.actions());
        // Kept to compare with what a fresh instance reads back from the file.
        List<CacheItem> before = Arrays.asList(service.getItem(a), service.getItem(slow));
        controller.destroy();
        host.forget(AudioCacheService.class);
        host.run();

        // A new process: no map is registered, so the new instance reads the file.
        AudioCacheService.putMap("test_cache.dat", null);
        AudioCacheService loaded = host.restart(AudioCacheService.class).get();
        loaded.switchFile("test_cache.dat");
        host.run();
        List<String> keys = Arrays.asList(a, slow);
        for (int i = 0; i < keys.size(); i++) {
            CacheItem was = before.get(i), is = loaded.getItem(keys.get(i));
            // State, cached flag and path must all survive the save and reload.
            assertTrue(loaded.isDownloaded(keys.get(i)));
            assertEquals(was.state, is.state);
            assertEquals(was.cached, is.cached);
            assertEquals(was.path, is.path);
        }
    }

    @Test
    public void screenCacheFileIsMergedAndDeletedAndBadFilesAreErrors() throws Exception {
        // Writes an old per-screen cache file: two ints, then one entry of URL, path, state name,
        // cached flag and a closing int.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio522559_cache.dat", Context.MODE_PRIVATE));
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("http://h/old.mp3");
        out.writeUTF("old.mp3");
        out.writeUTF("DOWNLOADED");
        out.writeBoolean(true);
        out.writeInt(5);
        out.close();
        // A file cut short is not a cache file.
        Files.write(app.getFileStreamPath("bad_cache.dat").toPath(), new byte[] {0, 0, 0, 1, 0, 0, 0, 1});
        Broadcasts loader = record(APP + "AudioCacheLoader.broadcast.", "LOADED", "ERROR", "FILE_NOT_FOUND");
        AudioCacheService service = host.restart(AudioCacheService.class).get();
        service.switchFile("audio_cache.dat");
        // The old file is read into the current map and deleted later, so the test waits below for
        // the file to disappear.
        service.mergeAndDelete("Audio522559_cache.dat");
        host.run();
        CacheItem old = service.getItem("http://h/old.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, old.state);
        assertTrue(old.cached);
        // The merged entry's URL resolves to the same cache file as its stored path.
        assertEquals(service.getCachePath("old.mp3"), service.getCachePath("http://h/old.mp3"));
        host.await(() -> !app.getFileStreamPath("Audio522559_cache.dat").exists());

        service.switchFile("bad_cache.dat");
        host.run();
        // One broadcast per load, in order: the new audio_cache.dat, which does not exist yet, the
        // merged file, and the truncated file.
        assertEquals(Arrays.asList("FILE_NOT_FOUND", "LOADED", "ERROR"), loader.actions());
        assertFalse(service.isDownloaded("http://h/bad.mp3"));
    }

    @Test
    public void downloadFinishingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        String a = url("/a.mp3");
        AudioCacheService service = host.restart(AudioCacheService.class).get();
        service.switchFile("first_cache.dat");
        host.run();
        // Queued against first_cache.dat; the switch below happens before the download is run.
        assertTrue(service.enqueueDownload(a));
        service.switchFile("second_cache.dat");
        host.run();

        // The finished download must not appear under the second file.
        assertFalse(service.isDownloaded(a));
        // Loading the first file directly shows the entry was recorded there as downloaded and
        // that its file exists.
        CacheItem item = AudioCacheLoader.load(app, "first_cache.dat").getItem(a);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(service.getCachePath(item.path)).exists());
    }
}
