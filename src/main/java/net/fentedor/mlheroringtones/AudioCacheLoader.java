/*
 * IntentService that handles each request on its worker thread, one at a time. It reads the whole
 * private file into memory, decodes it as UTF-8, and parses it through AudioCacheMap.fromJson, the
 * reverse of what AudioCacheSaver writes.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache map saved in FILENAME and broadcasts it as LOADED (AUDIO_CACHE), or
 * ERROR. A cache never saved loads as a new, empty one.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "net.fentedor.mlheroringtones.extra.";
    private static final String BROADCAST = "net.fentedor.mlheroringtones.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // The reply starts as LOADED and is switched to ERROR only in the failure branch, so
        // FILENAME is sent back with both outcomes.
        Intent result = new Intent(BROADCAST + "LOADED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", fileName);
        try {
            InputStream in = openFileInput(fileName);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Reads in 8 KB chunks until read returns -1. The whole file is buffered before
                // decoding, so a multi-byte UTF-8 character split across two chunks still decodes
                // correctly.
                while ((count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
            } finally {
                // The stream is closed even if a read throws, and that exception then reaches the
                // IOException catch below.
                in.close();
            }
            result.putExtra(EXTRA + "AUDIO_CACHE", AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8"))));
        } catch (FileNotFoundException fnf) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of it. A missing file yields a new map with the default cache path rather
            // than ERROR.
            result.putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result.setAction(BROADCAST + "ERROR");
        }
        sendBroadcast(result);
    }
}
