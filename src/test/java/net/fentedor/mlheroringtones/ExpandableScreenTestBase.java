/*
 * Adds tests to ScreenTestBase for screens whose list goes through their PlaylistManager: the
 * first open expands the list and saves it, later opens load the saved file, and Refresh expands
 * it again. Other tests write a stored list straight into the screen's file with PlaylistFile, to
 * check shuffle on ten tracks and a live-stream row whose status page comes from a local
 * TestServer. prefix() and file() derive the broadcast prefix and the file name from the screen
 * class's simple name. sent() searches the broadcasts recorded so far.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Refresh on a screen whose list is expanded from an M3U through its PlaylistManager, and the
 * live-stream cases, with a stored list that holds a stream.
 */
public abstract class ExpandableScreenTestBase<T extends Activity> extends ScreenTestBase<T> {
    String prefix() {
        // For Audio320092 this gives
        // "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.", followed by a
        // name such as PLAYLIST_LOADED.
        return "net.fentedor.mlheroringtones." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.";
    }

    String file() {
        return screenClass().getSimpleName() + "_playlist.json";
    }

    /**
     * Closes the screen, once its list is saved.
     */
    void close() throws Exception {
        controller.pause().stop().destroy();
        // Settling lets the save finish before the file is checked; clearing afterwards means
        // sent() sees only the broadcasts of the next open.
        driver.settle();
        shadowOf(driver.app).clearBroadcastIntents();
    }

    boolean sent(String broadcast) {
        // Matches on the text of the whole broadcast list, so any recorded intent whose string
        // form holds the full action counts.
        return TestSupport.broadcasts().toString().contains(prefix() + broadcast);
    }

    @Test
    public void firstOpenExpandsAndSavesTheNextLoadsAndRefreshExpandsAgain() throws Exception {
        // With no saved file yet, the first open reports PLAYLIST_NOT_LOADED and then expands the
        // list.
        assertTrue(sent("PLAYLIST_NOT_LOADED"));
        assertTrue(sent("PLAYLIST_EXPANDED"));
        close();
        assertTrue(driver.app.getFileStreamPath(file()).exists());

        // The second open loads the file that close() saved, so nothing is expanded and the row
        // count equals the number of track titles.
        open();
        assertTrue(sent("PLAYLIST_LOADED"));
        assertFalse(sent("PLAYLIST_EXPANDED"));
        assertEquals(trackTitles().length, AppDriver.recycler(screen).getAdapter().getItemCount());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        driver.settle();
        // A settle runs on each side of the wait, so the adapter shows the refreshed rows before
        // the last row's title is read.
        TestSupport.awaitBroadcast(prefix() + "PLAYLIST_EXPANDED");
        driver.settle();
        int last = trackTitles().length - 1;
        assertEquals(trackTitles()[last], item(last).title);
    }

    @Test
    public void turningTheScreenWhileAnAssetsTrackInfoIsFetched() throws Exception {
        // Asks for row 1's track info and recreates the activity while that fetch is still
        // running; the info must still show row 1's title.
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 1), R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // The turned screen shows the progress dialog again before it has its list back.
        screen.showDialog(3);
        driver.settle();
        assertEquals(trackTitles()[1], text(awaitTrackInfo(), R.id.title_text));
    }

    @Test
    public void shuffleTurnedOnHoldsForAStoredList() throws Exception {
        // Shuffle is turned on and saved by close(); the file is then overwritten with a ten-track
        // list, and the setting must still apply to it.
        click(R.id.indicator_shuffle);
        close();
        String[] files = new String[10];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = "Audio320089/tone1.wav";
            titles[i] = "Tone " + i;
        }
        Playlist stored = new Playlist.PlaylistBuilder(screenClass().getSimpleName() + "/playlist", null)
                .addTracks(files, titles, new String[0], new String[0]).build();
        new Playlist.PlaylistFile(stored).write(driver.app, file());
        open();
        // Starts row 0 and records the titles that nine Next clicks bring up; the failure message
        // shows the order actually played.
        AppDriver.row(screen, 0).performClick();
        driver.settle();
        // Next goes through the ten tracks in a shuffled order: list order is 1 in 9! shuffles.
        StringBuilder played = new StringBuilder();
        for (int i = 1; i < titles.length; i++) {
            click(R.id.next);
            played.append(AppDriver.text(screen, R.id.track_title)).append(',');
        }
        assertFalse(played.toString(), played.toString().equals("Tone 1,Tone 2,Tone 3,Tone 4,Tone 5,Tone 6,Tone 7,Tone 8,Tone 9,"));
    }

    @Test
    public void aLiveStreamIsRefusedAndItsInfoIsTheStreamServersStatus() throws Exception {
        TestServer server = new TestServer();
        // The assertions below read this page as follows: the first field is listeners, the third
        // peak, the fourth max, the fifth unique listeners, the sixth bitrate and the last the
        // song title.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Hero Band - Theme</body></html>".getBytes("UTF-8"));
        try {
            close();
            Playlist stored = new Playlist.PlaylistBuilder(screenClass().getSimpleName() + "/playlist", null).addTracks(
                    new String[] { server.url("/;stream.mp3"), "Audio320089/tone1.wav" }, new String[] { "Hero Radio", "Hero Call" },
                    new String[] { "Live", "" }, new String[] { "stream", "asset" }).build();
            new Playlist.PlaylistFile(stored).write(driver.app, file());
            open();
            assertEquals("Hero Radio", item(0).title);

            // Write permission is granted so that the alarm refusal comes from the stream check
            // and not from a missing permission.
            shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppDriver.pick(screen, AppDriver.contextMenu(screen, 0), R.string.audio_context_menu_alarm_sound);
            assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

            AppDriver.pick(screen, AppDriver.contextMenu(screen, 0), R.string.audio_context_menu_track_info);
            Dialog info = awaitTrackInfo();
            String newLine = System.getProperty("line.separator");
            // The dialog title joins the row title and the song title from the status page with a
            // blank line between them.
            assertEquals("Hero Radio" + newLine + newLine + "Hero Band - Theme", text(info, R.id.title_text));
            assertEquals("Stream is online" + newLine + "Listeners: 12 (9 unique)" + newLine + "Peak listeners: 40" + newLine
                    + "Max listeners: 100" + newLine + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        } finally {
            server.stop();
        }
    }
}
