/*
 * Runs AssetInfoTask, FileMetadataTask and ShoutcastInfoTask directly. Every callback adds to the
 * reported list in arrival order, and awaitReports waits for a given count. The status-page tests
 * serve a page from TestServer and then check what the listener got: first the answer and its
 * code, then a result. Reports accumulate across calls within one test, so later checks use higher
 * indexes.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.res.AssetFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by both listeners. TrackInfo, String and DownloadResult entries arrive in callback
     * order.
     */
    private final List<Object> reported = new ArrayList<Object>();

    private final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            reported.add(trackInfo);
        }
    };

    private final Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        @Override
        public void onResponse(String html, int result) {
            reported.add(html + " " + result);
        }

        @Override
        public void onResult(DownloadResult result) {
            reported.add(result);
        }
    };

    /**
     * Waits for at least count reports, not exactly count.
     */
    private void awaitReports(final int count) throws Exception {
        TestSupport.await(count + " reports", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reported.size() >= count;
            }
        });
    }

    @Test
    public void anAssetsTagsGiveItsArtistAlbumAndYear() throws Exception {
        TestSupport.addAssetTags(app, "Audio320089/tone2.wav", "ML Hero", "Tones", "2026");
        AssetFileDescriptor fd = app.getAssets().openFd("Audio320089/tone2.wav");
        new AssetInfoTask(trackInfoCallback).execute(fd);
        awaitReports(1);
        TrackInfo info = (TrackInfo) reported.get(0);
        assertEquals("ML Hero", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2026", info.year);
    }

    @Test
    public void aFileWithoutTagsGivesEmptyFields() throws Exception {
        File file = new File(app.getFilesDir(), "untagged.wav");
        // An empty file has no tags, so every field must come back as an empty string rather than
        // null.
        file.createNewFile();
        new FileMetadataTask(trackInfoCallback).execute(file.getPath());
        awaitReports(1);
        TrackInfo info = (TrackInfo) reported.get(0);
        assertEquals("", info.artist);
        assertEquals("", info.album);
        assertEquals("", info.year);
    }

    @Test
    public void aStreamServersStatusGivesListenersBitrateAndSong() throws Exception {
        TestServer server = new TestServer();
        // The page is served at /7.html while the task is given /;stream.mp3, so the task must
        // reach this page from the stream's address. The comma-separated fields map in order to
        // current, online, peak, max, unique and bitrate. The rest of the line, commas included,
        // is the song title.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Hero Band - Theme, Live</body></html>".getBytes("UTF-8"));
        try {
            new ShoutcastInfoTask(downloadListener).execute(server.url("/;stream.mp3"));
            awaitReports(1);
        } finally {
            server.stop();
        }
        DownloadResult result = (DownloadResult) reported.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Hero Band - Theme, Live", result.getSongTitle());
    }

    @Test
    public void aBadAnswerIsReportedWithItsCodeThenNoResult() throws Exception {
        TestServer server = new TestServer();
        server.serve("/7.html", "text/html", "<html><body>Not a status</body></html>".getBytes("UTF-8"));
        String stream = server.url("/stream");
        new ShoutcastInfoTask(downloadListener).execute(stream);
        awaitReports(2);
        server.stop();
        // The response callback carries the stream url and a code: this answer gives -3, and the
        // unreachable server below gives -1.
        assertEquals(stream + " -3", reported.get(0));
        // assertSame: the no-result case is the single DownloadResult.none() instance.
        assertSame(DownloadResult.none(), reported.get(1));

        // The server is gone: unreachable.
        new ShoutcastInfoTask(downloadListener).execute(stream);
        // The new reports follow the first two, at indexes 2 and 3.
        awaitReports(4);
        assertEquals(stream + " -1", reported.get(2));
        assertSame(DownloadResult.none(), reported.get(3));
    }
}
