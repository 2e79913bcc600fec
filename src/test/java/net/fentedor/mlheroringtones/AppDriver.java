/*
 * Drives the app's screens under Robolectric in tests. The driver first starts MainActivity,
 * through startApp or through open on first use, then opens screens from its list. After any step
 * that posts work, settle runs the loopers and hands queued service intents over until nothing is
 * left. The static helpers lay out a screen's recycler so its rows exist, then read text,
 * long-press rows and pick context menu entries.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app as a user does: from the start screen, with the system's part (services started
 * and bound, a player that plays every track for 65 seconds) played by Robolectric.
 */
final class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final Services services = new Services();
    /**
     * Null until startApp runs; open starts the app itself when it is still null.
     */
    ActivityController<MainActivity> start;

    AppDriver() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports a 65000 ms duration and a preparation delay of 0, so
                // playback timing is predictable.
                return new ShadowMediaPlayer.MediaInfo(65000, 0);
            }
        });
        this.services.bind(AudioService.class);
    }

    /**
     * Starts the app's launcher activity; returns the titles its list shows.
     */
    String[] startApp() {
        this.start = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = list();
        String[] titles = new String[list.getCount()];
        for (int i = 0; i < titles.length; i++) {
            // The cast relies on the start list's items being plain title strings.
            titles[i] = (String) list.getItemAtPosition(i);
        }
        return titles;
    }

    ListView list() {
        // The list is the first child of the activity's content view.
        return (ListView) ((ViewGroup) this.start.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Taps the screen's title on the start screen and starts the screen it opens.
     */
    <T extends Activity> ActivityController<T> open(String title, Class<T> screen) throws Exception {
        if (this.start == null) {
            startApp();
        }
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // Every row whose title matches is clicked, with its position also passed as the
                // id; if no title matches, nothing is started.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Takes the next started intent from the shadow's queue; it must name the expected screen
        // class.
        Intent intent = shadowOf(this.start.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from that intent, so it sees the extras the start screen put in it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /**
     * Runs the main thread and the services' worker threads, and hands started intents to their
     * services, until all are quiet.
     */
    void settle() throws Exception {
        // Workers are idled between two main-loop passes because their results are posted back to
        // the main thread. The loop repeats while deliver reports handed-over intents, since those
        // can post new work; loopers of dead threads are skipped.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (this.services.deliver() > 0);
    }

    static RecyclerView recycler(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // An exact 480 by 800 measure and layout makes the RecyclerView create and bind holders;
        // without it no rows exist.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    static View row(Activity screen, int index) {
        // Only rows laid out within the 800 pixels have holders; for an index beyond them the
        // lookup is null and this throws.
        return recycler(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Long-presses a row: its context menu, as the screen fills it.
     */
    static ContextMenu contextMenu(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Calls the row's context menu listener, which for adapter rows passes the row's index on
        // to the screen's menu listener.
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    /**
     * Picks the context menu entry with the title.
     */
    static void pick(Activity screen, ContextMenu menu, int titleId) {
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                // Only the first entry with a matching title is selected, as a user's single pick
                // would be.
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * Uses the same title match as pick, but without selecting the entry.
     */
    static boolean hasEntry(Activity screen, ContextMenu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                return true;
            }
        }
        return false;
    }
}
