package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class Audio320089Test {
    private final AppDriver driver = new AppDriver();
    private ActivityController<Audio320089> controller;
    private Audio320089 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.controller = driver.open("Hero Calls", Audio320089.class);
        this.screen = controller.get();
    }

    private AudioService service() {
        return driver.services.get(AudioService.class);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        driver.settle();
    }

    @Test
    public void theStartListsTheScreenAndUpGoesBackToIt() throws Exception {
        assertArrayEquals(new String[] { "Hero Calls" }, driver.startApp());
        assertEquals("Hero Calls", screen.getTitle().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theListShowsTheScreensTracks() {
        assertEquals(3, AppDriver.recycler(screen).getAdapter().getItemCount());
        View row = AppDriver.row(screen, 1);
        assertEquals("Battle Horn", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("A short horn in C sharp", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // Opening the screen plays its first track.
        assertEquals("Hero Call", AppDriver.text(screen, R.id.track_title));
        AppDriver.row(screen, 1).performClick();
        driver.settle();
        assertEquals("Battle Horn", AppDriver.text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", AppDriver.text(screen, R.id.time_current));
        assertEquals("1:05", AppDriver.text(screen, R.id.time_total));
    }

    @Test
    public void pauseResumeNextPreviousSeekAndStop() throws Exception {
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("Battle Horn", AppDriver.text(screen, R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Victory Chime", AppDriver.text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        driver.settle();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals("0:30", AppDriver.text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.settle();
        assertTrue(service().isIdle());
        assertEquals("", AppDriver.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreShownSavedAndFollowed() throws Exception {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Kept after a restart of the screen.
        controller.pause().stop().destroy();
        Audio320089 again = driver.open("Hero Calls", Audio320089.class).get();
        assertNotEquals(off, ((ImageButton) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void setAsRingtoneThroughThePermissionDialogsThenNotificationAndAlarm() throws Exception {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 1), R.string.audio_context_menu_ringtone);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        driver.settle();
        TestSupport.awaitBroadcast("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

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
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = AppDriver.contextMenu(screen, 0);
        assertFalse(AppDriver.hasEntry(screen, menu, R.string.audio_context_menu_ringtone));
        assertTrue(AppDriver.hasEntry(screen, menu, R.string.audio_context_menu_alarm_sound));
    }

    @Test
    public void shareFromTheRowAndFromTheToolbar() throws Exception {
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 1), R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Battle Horn", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Hero Call", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAFailureToast() throws Exception {
        TestSupport.addAssetTags(screen, "Audio320089/tone3.wav", "ML Hero", null, "2026");
        AppDriver.pick(screen, AppDriver.contextMenu(screen, 2), R.string.audio_context_menu_track_info);
        TestSupport.await("track info", () -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Victory Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("ML Hero", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short chime in E", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // The progress dialog shown again with no track to ask about (as after a restore).
        screen.showDialog(3);
        driver.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
