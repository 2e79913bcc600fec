/*
 * await() polls a condition every 10 ms for up to 10 seconds and idles the main looper before each
 * check. awaitBroadcast() builds on it to find a broadcast by action. addAssetTags() loads tags
 * into Robolectric's ShadowMediaMetadataRetriever under a key derived from the asset's offset.
 * broadcasts() copies the shadow application's broadcast list, retrying while another thread
 * changes it.
 */
package net.fentedor.mlheroringtones;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Waits for work on background threads (IntentServices, AsyncTasks), running the main looper
 * meanwhile so that results and broadcasts posted to it are delivered.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // 10000 ms from now is the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets results posted to the main looper land before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // fail throws an AssertionError that names what was awaited.
        fail("timed out waiting for " + what);
    }

    /**
     * The last broadcast sent with the action, once there is one.
     */
    static Intent awaitBroadcast(final String action) throws Exception {
        // A one-element array, because the anonymous Callable cannot assign to a local variable.
        final Intent[] found = new Intent[1];
        await(action, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans the whole list without breaking early, so the last matching broadcast
                // wins.
                for (Intent intent : broadcasts()) {
                    if (action.equals(intent.getAction())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Gives the tag reader an asset's tags (a null tag is left out). The reader is told an asset by
     * its offset in the app's package.
     */
    static void addAssetTags(Context context, String asset, String artist, String album, String year) throws IOException {
        // Replaces the global file descriptor transform. Any asset descriptor given to the
        // retriever then maps to "asset@" plus its offset. For example, an asset starting at
        // offset 1234 maps to "asset@1234", the same key built on the next line.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        DataSource source = DataSource.toDataSource("asset@" + context.getAssets().openFd(asset).getStartOffset());
        String[] tags = { artist, album, year };
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < keys.length; i++) {
            // A null tag is left out, so the retriever has no value for that key.
            if (tags[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
            }
        }
    }

    static List<Intent> broadcasts() {
        // Retries until the list is copied without a ConcurrentModificationException.
        while (true) {
            try {
                return new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
            } catch (ConcurrentModificationException e) {
                // A background thread broadcast meanwhile; read again.
            }
        }
    }
}
