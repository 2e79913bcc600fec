/*
 * Abstract JUnit base that starts a screen's PlaylistManager IntentService with a
 * ServiceController, drives it with action intents, and checks its broadcasts, the files it writes
 * and its PlaylistStatus. Each subclass binds it to one manager through the abstract hooks. The
 * screen name sets the action and broadcast names, the file name and the array resource names; the
 * other hooks give the manager class, its static current playlist, its status reader and the
 * expanded track count. Each test first writes the file or sets the current playlist, then sends
 * actions and waits for the broadcast that ends them.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;

/**
 * A screen's PlaylistManager taking LOAD, EXPAND, SAVE and CANCEL by intent, as the screen sends
 * them.
 */
public abstract class PlaylistManagerTestBase {
    /**
     * Unlike the action and broadcast names, the extra keys carry no screen name, so this prefix
     * is the same for every manager.
     */
    static final String EXTRA = "net.fentedor.mlheroringtones.PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<? extends IntentService> manager;

    /**
     * The screen's name, as in "Audio320089".
     */
    abstract String screen();

    abstract Class<? extends IntentService> managerClass();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract PlaylistStatus readStatus();

    /**
     * The screen's tracks, from its four arrays, expanded.
     */
    abstract int expandedSize();

    String file() {
        // For example "Audio320089_playlist.json", which the tests look up with getFileStreamPath
        // in the app's files directory.
        return screen() + "_playlist.json";
    }

    String broadcast(String name) {
        return "net.fentedor.mlheroringtones." + screen() + ".PlaylistManager.broadcast." + name;
    }

    int array(String name) {
        // Looks up an array such as Audio320089_track_files by name; getIdentifier returns 0 when
        // no such resource exists.
        return app.getResources().getIdentifier(screen() + "_track_" + name, "array", app.getPackageName());
    }

    @Before
    public void setUp() {
        // A new controller and manager are created before each test; the current playlist is
        // static and is set explicitly by the tests that depend on it.
        this.manager = Robolectric.buildService(managerClass()).create();
    }

    /**
     * The list as the screen builds it from its arrays, without expanding.
     */
    Playlist assetList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = screen() + "/playlist";
        // Two fixed asset rows, A and B, with empty descriptions; the load tests compare against
        // this list.
        return builder.addTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "asset", "asset" }).build();
    }

    void send(String action, Intent extras) {
        // startCommand hands the intent to the IntentService, whose work runs on its worker
        // thread, so results are read by waiting for broadcasts rather than on return.
        this.manager.withIntent(extras.setAction("net.fentedor.mlheroringtones." + screen() + ".PlaylistManager.action." + action)).startCommand(0, 1);
    }

    Intent load(long maxAge) {
        // The max age is in milliseconds; 86400000 is one day, and 0 turns the age check off.
        return new Intent().putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        setCurrentPlaylist(assetList());
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", file()));
        assertEquals(file(), TestSupport.awaitBroadcast(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(file()).exists());
        assertEquals(PlaylistStatus.SAVED, readStatus());
    }

    @Test
    public void loadOfAFreshFileMakesItCurrent() throws Exception {
        Playlist saved = assetList();
        new Playlist.PlaylistFile(saved).write(app, file());
        setCurrentPlaylist(null);
        send("LOAD", load(86400000L));
        TestSupport.awaitBroadcast(broadcast("PLAYLIST_LOADED"));
        // The loaded list must match the one written, and becomes the manager's current playlist
        // with its row titles intact.
        assertTrue(saved.matches(currentPlaylist()));
        assertEquals("B", currentPlaylist().getItem(1).title);
        assertEquals(PlaylistStatus.FRESH, readStatus());
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistFile(assetList()).write(app, file());
        File file = app.getFileStreamPath(file());
        // Moving the file's modification time back two days makes it older than the one-day max
        // age, so the load reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send("LOAD", load(86400000L));
        assertEquals("STALE", TestSupport.awaitBroadcast(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));

        // A max age of zero turns the age check off.
        send("LOAD", load(0));
        TestSupport.awaitBroadcast(broadcast("PLAYLIST_LOADED"));

        // The earlier STALE broadcast is cleared so that the wait below takes only the new
        // NOT_FOUND result.
        shadowOf(app).clearBroadcastIntents();
        assertTrue(file.delete());
        send("LOAD", load(86400000L));
        assertEquals("NOT_FOUND", TestSupport.awaitBroadcast(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFileThatIsNotAPlaylistIsALoadError() throws Exception {
        // Checks both a body that is not JSON and an empty JSON object; broadcasts are cleared
        // each round so that the previous round's result is not taken.
        for (String text : new String[] { "not a playlist", "{}" }) {
            shadowOf(app).clearBroadcastIntents();
            // Mode 0 is MODE_PRIVATE, which replaces the file's content on each round.
            OutputStream out = app.openFileOutput(file(), 0);
            out.write(text.getBytes("UTF-8"));
            out.close();
            send("LOAD", load(86400000L));
            assertEquals(text, "ERROR_LOADING", TestSupport.awaitBroadcast(broadcast("PLAYLIST_NOT_LOADED")).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, readStatus());
        }
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        // The current playlist is an empty list carrying the screen's id, so EXPAND fills it from
        // the four arrays and the broadcast reports that id.
        Playlist.PlaylistBuilder proxy = new Playlist.PlaylistBuilder(app);
        proxy.id = screen() + "/playlist";
        setCurrentPlaylist(proxy.build());
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", file())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(screen() + "/playlist", TestSupport.awaitBroadcast(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        TestSupport.awaitBroadcast(broadcast("PLAYLIST_SAVED"));
        assertEquals(expandedSize(), currentPlaylist().size());
        assertTrue(app.getFileStreamPath(file()).exists());
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws Exception {
        new Playlist.PlaylistFile(assetList()).write(app, file());
        // A CANCEL sent before the LOAD still applies to it: the load ends with an ERROR broadcast
        // carrying CANCELLED_LOADING, and PLAYLIST_LOADED is never sent.
        send("CANCEL", new Intent());
        send("LOAD", load(86400000L));
        assertEquals("CANCELLED_LOADING", TestSupport.awaitBroadcast(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus());
        assertFalse(TestSupport.broadcasts().toString().contains("PLAYLIST_LOADED"));
    }
}
