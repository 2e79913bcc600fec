/*
 * Runs the shared PlaylistManagerTestBase tests on Audio320097_PlaylistManager, binding the base's
 * hooks to its static current-playlist getter and setter and to its readStatus.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320097PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    String screen() {
        return "Audio320097";
    }

    @Override
    Class<? extends IntentService> managerClass() {
        return Audio320097_PlaylistManager.class;
    }

    @Override
    Playlist currentPlaylist() {
        return Audio320097_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio320097_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistStatus readStatus() {
        return Audio320097_PlaylistManager.readStatus(app);
    }

    /**
     * This screen's four arrays expand to 4 tracks, which the base compares with the current
     * playlist's size after EXPAND.
     */
    @Override
    int expandedSize() {
        return 4;
    }
}
