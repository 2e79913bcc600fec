/*
 * Runs ScreenTestBase's shared screen tests on Audio320089, giving its title and its three track
 * titles in list order. It also checks Play on a list that has not played yet. That test closes
 * this screen, opens the Battle Themes screen (Audio320092) through the AppDriver and presses Play
 * while the track title still shows no_track.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320089Test extends ScreenTestBase<Audio320089> {
    @Override
    Class<Audio320089> screenClass() {
        return Audio320089.class;
    }

    @Override
    String title() {
        return "Hero Calls";
    }

    @Override
    String[] trackTitles() {
        return new String[] { "Hero Call", "Battle Horn", "Victory Chime" };
    }

    @Test
    public void playOnAListThatHasNotPlayedStartsItsFirstTrack() throws Exception {
        // The screen from the base's setup is closed first, so only the newly opened screen is
        // active.
        controller.pause().stop().destroy();
        Audio320092 battleThemes = driver.open("Battle Themes", Audio320092.class).get();
        assertEquals(battleThemes.getString(R.string.no_track), AppDriver.text(battleThemes, R.id.track_title));
        battleThemes.findViewById(R.id.play).performClick();
        // Settling lets the started track reach the screen before its title is read.
        driver.settle();
        assertEquals("Battle March", AppDriver.text(battleThemes, R.id.track_title));
    }
}
