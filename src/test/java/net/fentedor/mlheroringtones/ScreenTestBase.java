/*
 * Shared Robolectric tests for any ringtone screen. A subclass names the activity class, its title
 * and its track titles, and inherits every test below. setUp mounts external storage and opens the
 * screen through the AppDriver. It then waits until the list adapter has rows and the AudioService
 * reports playing, so each test starts with the first track playing. Tests act on views, menus and
 * dialogs and call driver.settle() before asserting. The driver, controller and screen fields are
 * shared by all steps of a test, and a test that reopens the screen destroys its controller first.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The track list, playback, shuffle and repeat, ringtones, sharing and track info on a ringtone
 * screen, each run from the app's start as a user runs it.
 */
public abstract class ScreenTestBase<T extends Activity> {
    /**
     * The AudioService the tests check is looked up through driver.services, so every call in a
     * test reaches the same service instance.
     */
    final AppDriver driver = new AppDriver();
    /**
     * Set by the latest open(). Tests that reopen the screen call pause, stop and destroy on it
     * first, so only one instance of the activity is alive.
     */
    ActivityController<T> controller;
    T screen;

    /**
     * The activity that driver.open builds for every test.
     */
    abstract Class<T> screenClass();

    /**
     * Passed to driver.open. Also expected among the entries the start screen lists, and as the
     * opened screen's own title.
     */
    abstract String title();

    /**
     * The screen's tracks, in list order.
     */
    abstract String[] trackTitles();

    @Before
    public void setUp() throws Exception {
        // Set before open() so that the screen sees mounted external storage from its first
        // lifecycle call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
    }

    /**
     * Two waits run in order: first for rows in the list, then for playback. Each wait fails the
     * test after TestSupport.await's 10 second limit.
     */
    void open() throws Exception {
        this.controller = driver.open(title(), screenClass());
        this.screen = controller.get();
        TestSupport.await("the track list", () -> {
            driver.settle();
            // The null check comes first, because the adapter may not be set yet while the screen
            // loads.
            return AppDriver.recycler(screen).getAdapter() != null && AppDriver.recycler(screen).getAdapter().getItemCount() > 0;
        });
        // The first open plays the first track.
        TestSupport.await("the first track", () -> {
            driver.settle();
            return service().isPlaying();
        });
    }

    AudioService service() {
        return driver.services.get(AudioService.class);
    }

    /**
     * Takes a 0-based adapter position. The cast assumes the recycler's adapter is a
     * PlaylistAdapter.
     */
    AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) AppDriver.recycler(screen).getAdapter()).getItem(row);
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        driver.settle();
    }

    @Test
    public void theStartListsTheScreenAndUpGoesBackToIt() throws Exception {
        // startApp returns the entries the start screen lists, and this screen's title must be one
        // of them.
        assertTrue(Arrays.asList(driver.startApp()).contains(title()));
        assertEquals(title(), screen.getTitle().toString());
        // Up (android.R.id.home) must start MainActivity and finish this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theListShowsTheScreensTracks() {
        String[] titles = trackTitles();
        assertEquals(titles.length, AppDriver.recycler(screen).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) AppDriver.row(screen, i).findViewById(android.R.id.text1)).getText().toString());
        }
        // The second line of row 1 shows that item's description.
        assertEquals(item(1).description, ((TextView) AppDriver.row(screen, 1).findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // The first track is current straight after open().
        assertEquals(trackTitles()[0], AppDriver.text(screen, R.id.track_title));
        AppDriver.row(screen, 1).performClick();
        driver.settle();
        assertEquals(trackTitles()[1], AppDriver.text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // A newly started track begins at 0:00. Its 65000 ms length, shown as minutes:seconds,
        // reads 1:05.
        assertEquals("0:00", AppDriver.text(screen, R.id.time_current));
        assertEquals("1:05", AppDriver.text(screen, R.id.time_total));
    }

    @Test
    public void pauseResumeNextPreviousSeekAndStop() throws Exception {
        // Index of the last row, which is where the playlist wraps to when going back from the
        // first row.
        int last = trackTitles().length - 1;
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals(trackTitles()[1], AppDriver.text(screen, R.id.track_title));
        // From row 1, the first prev goes to row 0. The second prev wraps to the last row.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(trackTitles()[last], AppDriver.text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seekbar's maximum is the track's length in milliseconds: 65000 ms, shown as 1:05.
        assertEquals(65000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would. 30000 ms must move the
        // service there and show 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        driver.settle();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals("0:30", AppDriver.text(screen, R.id.time_current));

        // Stop from the options menu must leave the service idle, clear the title and show play
        // again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.settle();
        assertTrue(service().isIdle());
        assertEquals("", AppDriver.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void openingTheScreenAgainKeepsWhatPlays() throws Exception {
        AppDriver.row(screen, 1).performClick();
        driver.settle();
        // The first activity is fully torn down before reopening. The service is held by the
        // driver and keeps playing row 1.
        controller.pause().stop().destroy();
        driver.open(title(), screenClass());
        assertEquals(trackTitles()[1], service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleAndRepeatAreShownSavedAndFollowed() throws Exception {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The tint while shuffle is off, kept as a baseline. The tests only check that the
        // shuffle-on tint differs from it.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // The menu sets ONE_TRACK. A tap on the repeat indicator then moves it to ALL_TRACKS, with
        // a toast.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Kept after a restart of the screen.
        controller.pause().stop().destroy();
        // A new activity instance must show the shuffle tint as soon as it opens.
        T again = driver.open(title(), screenClass()).get();
        assertNotEquals(off, ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The service gets the modes only once the reopened screen hands over its list, so the
        // check is polled.
        TestSupport.await("the list given to the player", () -> {
            driver.settle();
            return service().getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS && service().getShuffleMode() == Playlist.ShuffleMode.SHUFFLE;
        });
    }

    @Test
    public void setAsRingtoneThroughThePermissionDialogsThenNotificationAndAlarm() throws Exception {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes Settings.System.canWrite return false, so picking the ringtone goes
        // through the confirm dialog and the write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        // Row 1's context menu, ringtone entry. Its confirm dialog's positive button must start
        // ACTION_MANAGE_WRITE_SETTINGS for a result.
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 1), R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Access is granted before the result is delivered. The screen then asks for the storage
        // permission, which is checked next.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        driver.settle();
        // SetRingtoneService announces success with this broadcast. The default is read only after
        // it arrives.
        TestSupport.awaitBroadcast("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // No dialog is answered for these two picks. The test just waits until both defaults are
        // set.
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 2), R.string.audio_context_menu_notification_sound);
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 2), R.string.audio_context_menu_alarm_sound);
        driver.settle();
        TestSupport.await("notification and alarm sounds", () -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void withoutTelephonyThereIsNoRingtoneEntry() {
        TelephonyManager telephony = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        ContextMenu menu = AppDriver.contextMenu(screen, 0);
        assertTrue(AppDriver.hasEntry(screen, menu, R.string.audio_context_menu_ringtone));
        // The menu is built again after the phone type changes. A phone type of none must drop the
        // ringtone entry but keep the alarm entry.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = AppDriver.contextMenu(screen, 0);
        assertFalse(AppDriver.hasEntry(screen, menu, R.string.audio_context_menu_ringtone));
        assertTrue(AppDriver.hasEntry(screen, menu, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void shareFromTheRowAndFromTheToolbar() throws Exception {
        // Sharing from a row uses that row's title. Sharing from the toolbar uses the current
        // track, which is row 0 since open().
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 1), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + trackTitles()[1], share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + trackTitles()[0], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void everyControlFitsAPhoneScreen() {
        View decor = screen.getWindow().getDecorView();
        assertEquals(720, decor.getWidth());
        assertControlsInside(decor, decor.getWidth());
    }

    /**
     * Walks the view tree depth first. A view that is not visible is skipped together with all its
     * children. Only clickable views must have a width and lie between 0 and screenWidth. For
     * example, a button at x 680 that is 60 px wide ends at 740, which is past 720 and fails.
     */
    static void assertControlsInside(View view, int screenWidth) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.isClickable()) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            assertTrue(view + " has a width", view.getWidth() > 0);
            assertTrue(view + " is inside the screen", at[0] >= 0 && at[0] + view.getWidth() <= screenWidth);
            if (view instanceof ImageButton && ((ImageButton) view).getDrawable() != null) {
                // The image, and the word on it, shows at its full size.
                assertTrue(view + " shows its whole image", view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() >= ((ImageButton) view).getDrawable().getIntrinsicWidth());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                assertControlsInside(((ViewGroup) view).getChildAt(i), screenWidth);
            }
        }
    }

    /**
     * Requiring title_text picks the track info dialog over any other dialog that lacks that view.
     */
    static Dialog awaitTrackInfo() throws Exception {
        TestSupport.await("track info", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast assumes the view with that id is a TextView.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAFailureToast() throws Exception {
        // The tags are registered before the pick so the dialog's tag reader finds them. A null
        // album must hide album_text.
        TestSupport.addAssetTags(screen, item(2).url, "ML Hero", null, "2026");
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 2), R.string.audio_context_menu_track_info);
        Dialog info = awaitTrackInfo();
        assertEquals(trackTitles()[2], text(info, R.id.title_text));
        assertEquals("ML Hero", text(info, R.id.artist_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(item(2).description, text(info, R.id.description_text));

        // The progress dialog shown again with no track to ask about (as after a restore).
        screen.showDialog(3);
        // The failure is reported as a toast once the main looper has run.
        driver.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
