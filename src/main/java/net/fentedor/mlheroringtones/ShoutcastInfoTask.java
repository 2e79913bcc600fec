/*
 * Fetches the server's 7.html status page for the stream on the AsyncTask background thread and
 * parses it into a DownloadResult. onPostExecute then reports to the listener on the main thread;
 * a failed fetch or parse yields null, and failure records which step failed.
 */
package net.fentedor.mlheroringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server (7.html beside the stream).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, DownloadResult> {
    private final Downloader.DownloadListener listener;
    private String streamUrl;
    /**
     * Set to -1 when the fetch fails and to -3 when parsing throws; read only after a null result.
     */
    private int failure;

    public ShoutcastInfoTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        this.streamUrl = urls[0];
        String html;
        try {
            URL stream = new URL(this.streamUrl);
            // A path that starts with a slash replaces the stream URL's path but keeps its scheme,
            // host and port, so a stream at /live on port 8000 gives /7.html on port 8000.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The servers answer browsers with the status page, and other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                // Reading stops at end of stream or once at least 8192 bytes are held; the last
                // read can take the body up to 1023 bytes past that limit.
                while (body.size() < 8192 && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            html = body.toString("UTF-8");
        } catch (IOException ioe) {
            this.failure = -1;
            return null;
        }
        try {
            return DownloadResult.parse(html);
        } catch (NumberFormatException nfe) {
            this.failure = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            // On failure the listener first gets the URL and the failure code, then a none()
            // result, so onResult is called either way.
            this.listener.onResponse(this.streamUrl, this.failure);
            result = DownloadResult.none();
        }
        this.listener.onResult(result);
    }
}
