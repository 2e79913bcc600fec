/*
 * Runs the shared PlaylistManagerTestBase tests on Audio320102_PlaylistManager, whose static
 * accessors are getPlaylist and setPlaylist rather than the CurrentPlaylist pair the other
 * managers use.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320102PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    String screen() {
        return "Audio320102";
    }

    @Override
    Class<? extends IntentService> managerClass() {
        return Audio320102_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audio320102_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio320102_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    PlaylistStatus readStatus() {
        return Audio320102_PlaylistManager.readStatus(app);
    }

    /**
     * This screen's arrays expand to 3 tracks, which the base compares with the current playlist's
     * size after EXPAND.
     */
    @Override
    int expandedSize() {
        return 3;
    }
}
