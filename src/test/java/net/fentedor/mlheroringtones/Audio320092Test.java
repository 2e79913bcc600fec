/*
 * Runs the ExpandableScreenTestBase tests on Audio320092, whose list is expanded on first open,
 * using the screen title and its four track titles in list order.
 */
package net.fentedor.mlheroringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320092Test extends ExpandableScreenTestBase<Audio320092> {
    @Override
    Class<Audio320092> screenClass() {
        return Audio320092.class;
    }

    @Override
    String title() {
        return "Battle Themes";
    }

    @Override
    String[] trackTitles() {
        return new String[] { "Battle March", "War Drums", "Charge", "Fanfare" };
    }
}
