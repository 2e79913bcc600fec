/*
 * Downloads one file per start intent, taking the source URI, target path and options from extras,
 * and broadcasts each step with the default category. Starts are queued and run one at a time on
 * the IntentService worker. A CANCEL start is seen at once on the main thread, so it can stop the
 * download that is already running. A cancelled or failed download deletes its partial file before
 * broadcasting.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on its worker thread and broadcasts how it goes:
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "net.fentedor.mlheroringtones.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "net.fentedor.mlheroringtones.FileDownloader.broadcast.";
    private static final String EXTRA = "net.fentedor.mlheroringtones.extra.";

    /**
     * The URI whose running download is to stop. CANCEL is taken on the main thread, while the
     * download it stops runs on the worker.
     */
    private volatile String cancelUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is read here, not in onHandleIntent, because the worker is busy with the very
        // download it must stop and would only reach this intent afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        // The CANCEL intent is still queued for the worker, which drops it in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL that reaches the worker has already done its job in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(toPath);
        // A CANCEL that arrived before this download began is forgotten here, so a cancel stops
        // only a download already running.
        this.cancelUri = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any final status other than 200 ends in the ERROR broadcast, with the code in the
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Text/HTML; charset=utf-8" becomes "text/html"
            // before the lookup, so the list must hold lower-case types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException(type);
            }
            // DOWNLOADING is sent only after the response is accepted, so a rejected source goes
            // straight to ERROR.
            sendBroadcast(new Intent(BROADCAST + "DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "FROM_URI", fromUri)
                    .putExtra(EXTRA + "TO_PATH", toPath));
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before every read of up to 8192 bytes, so a cancel takes
                // effect within one buffer. cancelled records whether the check ended the loop.
                while (!(cancelled = fromUri.equals(this.cancelUri)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closing in finally releases both streams even when a read or write fails; the
                // IOException still reaches the catch below.
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled file is incomplete, so it is removed before CANCELLED is sent.
                file.delete();
                sendBroadcast(new Intent(BROADCAST + "CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", fromUri));
            } else {
                // AUTOPLAY is passed through from the request, false when the request had none.
                sendBroadcast(new Intent(BROADCAST + "DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", fromUri)
                        .putExtra(EXTRA + "TO_PATH", toPath)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
            }
        } catch (IOException ioe) {
            // Any partial or empty file left by the failure is removed. The message combines the
            // URI with the exception text, which is the HTTP code or rejected type for the checks
            // above.
            file.delete();
            sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA + "FROM_URI", fromUri)
                    .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri, ioe.getMessage())));
        }
    }
}
