/*
 * Runs the shared PlaylistManagerTestBase tests on Audio320089_PlaylistManager by binding the
 * base's hooks to the manager's static current-playlist getter and setter and to its readStatus.
 * It adds one test of M3U expansion inside PlaylistBuilder, with the M3U file served by a local
 * TestServer. That test builds a two-row list whose second row is the M3U URL and checks the rows
 * it turns into.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;

import android.app.IntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320089PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    String screen() {
        return "Audio320089";
    }

    @Override
    Class<? extends IntentService> managerClass() {
        return Audio320089_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audio320089_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio320089_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus readStatus() {
        return Audio320089_PlaylistManager.readStatus(app);
    }

    /**
     * This screen's arrays give 3 tracks once EXPAND has run, which the base compares with the
     * current playlist's size.
     */
    @Override
    int expandedSize() {
        return 3;
    }

    @Test
    public void anM3uUrlExpandsIntoOneTrackPerEntry() throws Exception {
        TestServer server = new TestServer();
        // The body has a relative entry with an #EXTINF title, then a blank line, then an absolute
        // URL; the blank line must yield no track.
        server.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,First Tone\nfirst.wav\n\nhttp://example.org/second.wav\n".getBytes("UTF-8"));
        try {
            String base = server.url("/");
            Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[] { "Audio320089/tone1.wav", base + "list.m3u" },
                    new String[] { "Tone", "List" }, new String[] { "d1", "d2" }, new String[] { "asset", "m3u" }).build();
            // One asset row plus two M3U entries makes 3, so the M3U row itself is replaced by its
            // entries rather than kept.
            assertEquals(3, playlist.size());
            // The relative "first.wav" is resolved against the list's URL, giving base +
            // "first.wav".
            assertEquals(base + "first.wav", playlist.getUrl(1));
            assertEquals("First Tone", playlist.getItem(1).title);
            assertEquals(TrackType.URL, playlist.getItem(1).type);
            // With no #EXTINF line, the title is the URL's last path segment, and the M3U row's
            // description "d2" is carried onto each entry.
            assertEquals("second.wav", playlist.getItem(2).title);
            assertEquals("d2", playlist.getItem(2).description);
        } finally {
            // Stopped in finally so that the server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
