package net.fentedor.mlheroringtones;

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
}
