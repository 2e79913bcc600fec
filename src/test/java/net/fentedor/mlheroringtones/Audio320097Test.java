/*
 * Runs the ExpandableScreenTestBase tests on Audio320097, whose list is expanded on first open,
 * using the screen title and its four track titles in list order.
 */
package net.fentedor.mlheroringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320097Test extends ExpandableScreenTestBase<Audio320097> {
    @Override
    Class<Audio320097> screenClass() {
        return Audio320097.class;
    }

    @Override
    String title() {
        return "Legends";
    }

    @Override
    String[] trackTitles() {
        return new String[] { "Hero Dawn", "Rising Hero", "Glory Bell", "Canyon Echo" };
    }
}
