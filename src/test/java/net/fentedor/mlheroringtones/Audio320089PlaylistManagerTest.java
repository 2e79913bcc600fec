package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio320089PlaylistManagerTest {
    private static final String ACTION = "net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.";
    private static final String BROADCAST = "net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.";
    private static final String EXTRA = "net.fentedor.mlheroringtones.PlaylistManager.extra.";
    private static final String FILE = "Audio320089_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audio320089_PlaylistManager> manager;

    @Before
    public void setUp() {
        this.manager = Robolectric.buildService(Audio320089_PlaylistManager.class).create();
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio320089/playlist_801358_417767_320089";
        return builder.loadResources(app, R.array.Audio320089_track_files, R.array.Audio320089_track_titles,
                R.array.Audio320089_track_descriptions, R.array.Audio320089_track_types).build();
    }

    private void send(String action, Intent extras) {
        this.manager.withIntent(extras.setAction(ACTION + action)).startCommand(0, 1);
    }

    private Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        Audio320089_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(FILE, TestSupport.awaitBroadcast(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio320089_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAFreshFileMakesItCurrent() throws Exception {
        Playlist saved = screenPlaylist();
        new Playlist.PlaylistFile(saved).write(app, FILE);
        Audio320089_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", load(86400000L));
        TestSupport.awaitBroadcast(BROADCAST + "PLAYLIST_LOADED");
        Playlist loaded = Audio320089_PlaylistManager.getCurrentPlaylist();
        assertTrue(saved.matches(loaded));
        assertEquals("Battle Horn", loaded.getItem(1).title);
        assertEquals(PlaylistStatus.FRESH, Audio320089_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistFile(screenPlaylist()).write(app, FILE);
        File file = app.getFileStreamPath(FILE);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send("LOAD", load(86400000L));
        assertEquals("STALE", TestSupport.awaitBroadcast(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A max age of zero turns the age check off.
        send("LOAD", load(0));
        TestSupport.awaitBroadcast(BROADCAST + "PLAYLIST_LOADED");

        shadowOf(app).clearBroadcastIntents();
        assertTrue(file.delete());
        send("LOAD", load(86400000L));
        assertEquals("NOT_FOUND", TestSupport.awaitBroadcast(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        Playlist.PlaylistBuilder proxy = new Playlist.PlaylistBuilder(app);
        proxy.id = "Audio320089/playlist_801358_417767_320089";
        Audio320089_PlaylistManager.setCurrentPlaylist(proxy.build());
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio320089_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio320089_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio320089_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio320089_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        TestSupport.awaitBroadcast(BROADCAST + "PLAYLIST_EXPANDED");
        TestSupport.awaitBroadcast(BROADCAST + "PLAYLIST_SAVED");
        Playlist expanded = Audio320089_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertTrue(screenPlaylist().matches(expanded));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws Exception {
        new Playlist.PlaylistFile(screenPlaylist()).write(app, FILE);
        send("CANCEL", new Intent());
        send("LOAD", load(86400000L));
        assertEquals("CANCELLED_LOADING", TestSupport.awaitBroadcast(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio320089_PlaylistManager.readStatus(app));
        assertFalse(TestSupport.broadcasts().toString().contains("PLAYLIST_LOADED"));
    }

    @Test
    public void anM3uEntryExpandsIntoOneTrackPerLine() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "#EXTM3U\n#EXTINF:2,First Tone\nfirst.wav\n\nhttp://example.org/second.wav\n".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[] { "Audio320089/tone1.wav", base + "list.m3u" },
                    new String[] { "Tone", "List" }, new String[] { "d1", "d2" }, new String[] { "asset", "m3u" }).build();
            assertEquals(3, playlist.size());
            assertEquals(base + "first.wav", playlist.getUrl(1));
            assertEquals("First Tone", playlist.getItem(1).title);
            assertEquals(TrackType.URL, playlist.getItem(1).type);
            assertEquals("second.wav", playlist.getItem(2).title);
            assertEquals("d2", playlist.getItem(2).description);
        } finally {
            server.stop(0);
        }
    }
}
