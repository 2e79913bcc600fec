/*
 * Drives AudioCacheService through start intents against a local TestServer and checks three
 * things: the files it writes, the broadcasts it sends and the CacheState it keeps for each URL.
 * send() builds an action intent with one string extra, starts the service and runs Services
 * deliveries. The tests then poll through TestSupport for a broadcast or a state. External storage
 * is marked mounted before each test, and the service instance comes from Services so a test can
 * destroy it and get a fresh one.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import net.fentedor.mlheroringtones.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These three prefixes are joined with a name such as DOWNLOAD, DOWNLOADED or TO_PATH to form
     * the actions, broadcasts and extra keys the service uses.
     */
    private static final String ACTION = "net.fentedor.mlheroringtones.AudioCache.action.";
    private static final String BROADCAST = "net.fentedor.mlheroringtones.AudioCache.broadcast.";
    private static final String EXTRA = "net.fentedor.mlheroringtones.extra.";
    /**
     * The buffer is static and shared by all tests; setUp sets one nonzero byte, so the byte
     * comparison would catch a file of zeros.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    private TestServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted so that the cache has a storage location to write to
        // in the test environment.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AUDIO[7] = 7;
        this.server = new TestServer();
        this.server.serve("/tone.mp3", "audio/mpeg", AUDIO);
        this.cache = this.services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    private void send(String action, String extra, String value) throws Exception {
        this.app.startService(new Intent(ACTION + action, null, this.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        // Two delivery passes run before send returns; results are still read through the polling
        // waits, so work may finish after this point.
        this.services.deliver();
        this.services.deliver();
    }

    private void awaitState(final String url, final CacheState state) throws Exception {
        // Polls until the service reports the wanted state for the URL; the state's name labels
        // the wait.
        TestSupport.await(state.name(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getState(url) == state;
            }
        });
    }

    private String download(String url) throws Exception {
        send("DOWNLOAD", "FROM_URI", url);
        // The path comes from the TO_PATH extra of the DOWNLOADED broadcast, so this returns only
        // once the download has finished.
        return TestSupport.awaitBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadPutsTheFileInTheCacheOnce() throws Exception {
        String url = server.url("/tone.mp3");
        String path = download(url);
        // The file is stored under the cache path with the URL's last segment as its name.
        assertEquals(new File(cache.getCachePath(), "tone.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, cache.getState(url));

        // Asking for the same URL again sends ALREADY_IN_CACHE with the same path instead of
        // downloading, and the state moves from DOWNLOADED to READY.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, TestSupport.awaitBroadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheState.READY, cache.getState(url));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        // The answer's text/html content type is refused even though the name ends in .mp3; the
        // error message names the type, FILE carries the URL, and no file is left behind.
        server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        String url = server.url("/page.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        Intent error = TestSupport.awaitBroadcast(BROADCAST + "ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheState.ERROR, cache.getState(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void cancellingARunningDownloadEndsCancelled() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch holds the response back, so the download stays in DOWNLOADING until countDown
        // is called.
        server.serve("/slow.mp3", "audio/mpeg", AUDIO, latch);
        String url = server.url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        awaitState(url, CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        // This delivery runs before the latch is released, so the cancel is in place while the
        // body is still held back.
        services.deliver();
        latch.countDown();
        awaitState(url, CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = server.url("/tone.mp3");
        String path = download(url);
        // DELETE answers with the same path the download returned, removes the file and clears the
        // saved flag.
        send("DELETE", "FROM_URI", url);
        assertEquals(path, TestSupport.awaitBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isSaved(url));
    }

    @Test
    public void aSavedCacheLoadsIntoANewService() throws Exception {
        String url = server.url("/tone.mp3");
        String path = download(url);
        // SAVE_CACHE writes the cache's entries to the named file, which LOAD_CACHE reads below.
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        TestSupport.awaitBroadcast(BROADCAST + "SAVED");

        // A destroyed and recreated service starts empty and knows the URL only after LOAD_CACHE;
        // the restored entry keeps its path and comes back as DOWNLOADED, not READY.
        services.destroy(AudioCacheService.class);
        AudioCacheService restarted = services.get(AudioCacheService.class);
        assertFalse(restarted.contains(url));
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        TestSupport.awaitBroadcast(BROADCAST + "LOADED");
        assertTrue(restarted.isSaved(url));
        assertEquals(path, restarted.getPath(url));
        assertEquals(CacheState.DOWNLOADED, restarted.getState(url));
    }
}
