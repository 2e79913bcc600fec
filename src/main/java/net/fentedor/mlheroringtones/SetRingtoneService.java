/*
 * Handles each request on the IntentService worker thread, one at a time. It opens the source
 * stream, inserts a MediaStore audio row flagged for the chosen sound type, copies the bytes into
 * the new entry, then makes that entry the system default. Any IOException or RuntimeException
 * along the way ends in the ERROR broadcast instead of RINGTONE_SET.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (AUDIO_ITEM, an asset under AUDIO_FOLDER, a file or a remote file) into the
 * public Ringtones, Notifications or Alarms folder, registers the copy in MediaStore and makes it
 * the default sound of RINGTONE_TYPE; then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.fentedor.mlheroringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone; alarm and notification are the only other types
        // that get their own folder and flag.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is everything after the last slash: "sounds/hero.mp3" gives
            // "hero.mp3", and a url with no slash is used whole because lastIndexOf returns -1.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            InputStream in;
            // An asset path gets folder and a slash in front only when folder is non-empty; folder
            // "tones" with url "a.mp3" opens "tones/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else if (item.url.startsWith("http://") || item.url.startsWith("https://")) {
                in = new URL(item.url).openStream();
            } else {
                in = new FileInputStream(item.url);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file extension alone; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three sound flags is true, matching the folder chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From Android 10 on, MediaStore makes the file in the folder and hands out a stream to
            // write it; before, the app writes the file and registers its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // insert can return null; out then stays null, and the check below turns that into
                // an IOException.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if it is missing; the result is ignored, so a failure
                // shows up when the FileOutputStream opens.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            try {
                if (out == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closing in finally releases both streams even when the copy or the null check
                // throws.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // Reached only after the whole copy has finished, so the default is set only once
            // every byte of the source is written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type).setData(uri));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The error broadcast carries no URI, only a message naming the track.
            sendBroadcast(new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title)));
        }
    }
}
