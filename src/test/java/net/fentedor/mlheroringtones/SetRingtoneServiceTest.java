/*
 * Runs SetRingtoneService without a screen. set() starts it with an asset item, an empty folder
 * and a ringtone type. Services delivers that intent, and set() waits for the service's success or
 * error broadcast. The tests then compare the system defaults and the copied bytes against the
 * asset.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and broadcast actions are this prefix followed by a name.
     */
    private static final String PREFIX = "net.fentedor.mlheroringtones.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();

    private Intent set(String asset, int type) throws Exception {
        // Cleared first, so an earlier call's broadcast is not found again by awaitBroadcast.
        shadowOf(app).clearBroadcastIntents();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, TrackType.ASSET, "Hero Call", ""))
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        services.deliver();
        // The expected broadcast is chosen by the asset name: missing.wav expects ERROR, and
        // anything else expects RINGTONE_SET.
        return TestSupport.awaitBroadcast(PREFIX + (asset.endsWith("missing.wav") ? "ERROR" : "RINGTONE_SET"));
    }

    @Test
    public void eachTypeBecomesTheDefaultOfItsKind() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++) {
            // The success broadcast carries the new sound's uri as its data.
            Uri uri = set("Audio320089/tone1.wav", types[i]).getData();
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // Reads the stored copy byte by byte. Its count must equal the asset's length, so a
            // partial copy fails.
            InputStream copy = app.getContentResolver().openInputStream(uri);
            int length = 0;
            while (copy.read() != -1) {
                length++;
            }
            copy.close();
            assertEquals(app.getAssets().openFd("Audio320089/tone1.wav").getLength(), length);
        }
    }

    @Test
    public void aMissingAssetEndsInError() throws Exception {
        // The alarm default from before the failed set must still be in place afterwards.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Intent error = set("Audio320089/missing.wav", RingtoneManager.TYPE_ALARM);
        assertTrue(error.getStringExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE").contains("Hero Call"));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
