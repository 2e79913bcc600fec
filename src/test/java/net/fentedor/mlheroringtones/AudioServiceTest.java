/*
 * Drives AudioService through start-command intents on a Robolectric ServiceController and reads
 * its state back through getters and its STATE_CHANGED broadcasts. setUp makes ShadowMediaPlayer
 * report every source as 1000 ms long and ready at once, builds the Audio320089 playlist from
 * resources and hands it to the service. command() sends an action, with an optional track index,
 * and idles the main looper so the player callbacks run. endTrack() moves the clock past one
 * track, so completion and the repeat and shuffle rules take effect.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The state name travels in this broadcast's STATE extra, which states() collects.
     */
    private static final String STATE_CHANGED = "net.fentedor.mlheroringtones.broadcast.STATE_CHANGED";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // MediaInfo(1000, 0) means a duration of 1000 ms and a preparation delay of 0, so
                // Preparing is followed by Playing within one idle.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        this.controller = Robolectric.buildService(AudioService.class).create();
        this.service = this.controller.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The id is set on the builder before loadResources, so the built playlist carries it.
        builder.id = "Audio320089/playlist_801358_417767_320089";
        this.playlist = builder.loadResources(app, R.array.Audio320089_track_files, R.array.Audio320089_track_titles,
                R.array.Audio320089_track_descriptions, R.array.Audio320089_track_types).build();
        this.service.setPlaylist(this.playlist);
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index leaves TRACK_INDEX out, so the service acts on its current track; the
        // pause, stop, next and previous commands use this.
        if (trackIndex >= 0) {
            intent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", trackIndex);
        }
        this.controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the work the command posted to the main thread before the test reads any
        // state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : TestSupport.broadcasts()) {
            if (STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra("net.fentedor.mlheroringtones.extra.STATE"));
            }
        }
        // Clearing after each read means each call returns only the states broadcast since the
        // previous call.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    private void endTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration, so one call ends one track; with ONE_TRACK
        // the replay, ending at 2000 ms, is reached by the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playingATrackByIndexPreparesThenPlaysIt() {
        command(service.getPlayActionName(), 1);
        // Index 1 is "Battle Horn"; it passes through Preparing before Playing, and the playlist's
        // current index follows the played track.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Battle Horn", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        command(service.getPlayActionName(), 0);
        // After 400 ms of play the paused position is at least 400; resuming keeps that position
        // and adds Playing without another Preparing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        command(service.getPauseActionName(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertTrue(position >= 400);
        command(service.getPlayActionName(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(position, service.getCurrentPosition());
    }

    @Test
    public void stopEndsTheTrack() {
        command(service.getPlayActionName(), 0);
        command(service.getStopActionName(), -1);
        // The third state, after Preparing and Playing, is Stopped; with no active track the
        // position is -1 and the now-playing text is empty.
        assertEquals("Stopped", states().get(2));
        assertFalse(service.hasActiveTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        command(service.getPlayActionName(), 0);
        // From track 0, Next goes to 1; two Previous clicks go 1 to 0 and then wrap to the last
        // track, "Victory Chime", which is still playing.
        command(service.getNextActionName(), -1);
        assertEquals("Battle Horn", service.getCurrentItem().title);
        command(service.getPreviousActionName(), -1);
        command(service.getPreviousActionName(), -1);
        assertEquals("Victory Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        // In the default repeat mode, the end of the last track leaves the service idle.
        command(service.getPlayActionName(), 2);
        endTrack();
        assertTrue(service.isIdle());

        // ALL_TRACKS wraps from the last track (2) to the first (0), and ONE_TRACK then replays
        // track 0 instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayActionName(), 2);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnceInTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle(), and the test expects the shuffled order to
        // start from that track: the first index played is 1.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        command(service.getPlayActionName(), 1);
        List<Integer> played = new ArrayList<Integer>();
        // Records each index until playback stops by itself, so the three tracks must each play
        // once and then stop.
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            endTrack();
        }
        assertEquals(3, played.size());
        assertEquals(1, (int) played.get(0));
        assertTrue(played.containsAll(Arrays.asList(0, 1, 2)));
    }
}
