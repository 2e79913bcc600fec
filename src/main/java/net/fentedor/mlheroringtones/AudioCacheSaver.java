/*
 * IntentService counterpart of AudioCacheLoader. It serialises the map from the AUDIO_CACHE extra
 * with toJson and replaces the private file named by FILENAME, handling requests one at a time on
 * the service's worker thread.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map (AUDIO_CACHE) as JSON to FILENAME in the app's files folder, then
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "net.fentedor.mlheroringtones.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any existing file rather than appending, so each save holds
            // only the current map.
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(cache.toJson().toString().getBytes("UTF-8"));
            } finally {
                // The stream is closed even when writing or serialising throws, and the exception
                // then reaches the catch below and turns the result into ERROR.
                out.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The reply carries FILENAME for both outcomes; only the action suffix differs between
        // SAVED and ERROR.
        sendBroadcast(new Intent("net.fentedor.mlheroringtones.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName));
    }
}
