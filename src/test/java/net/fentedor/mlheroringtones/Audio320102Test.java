/*
 * Runs ScreenTestBase's shared tests, not the expandable ones, on Audio320102, using its title and
 * its three track titles in list order.
 */
package net.fentedor.mlheroringtones;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio320102Test extends ScreenTestBase<Audio320102> {
    @Override
    Class<Audio320102> screenClass() {
        return Audio320102.class;
    }

    @Override
    String title() {
        return "Power Ups";
    }

    @Override
    String[] trackTitles() {
        return new String[] { "Hero Spark", "Power Pulse", "Quest Call" };
    }
}
