/*
 * Runs the ExpandableScreenTestBase tests on Audio320105, whose list is expanded on first open,
 * using the screen title and its four track titles in list order.
 */
package net.fentedor.mlheroringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320105Test extends ExpandableScreenTestBase<Audio320105> {
    @Override
    Class<Audio320105> screenClass() {
        return Audio320105.class;
    }

    @Override
    String title() {
        return "Hero Signals";
    }

    @Override
    String[] trackTitles() {
        return new String[] { "Hero Alert", "Beacon", "Signal Flare", "Morning Chime" };
    }
}
