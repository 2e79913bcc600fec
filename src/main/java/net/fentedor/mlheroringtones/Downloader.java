/*
 * Holds only the listener contract for a stream server's status: one callback for a failed answer
 * with its code, and one for the parsed or empty result.
 */
package net.fentedor.mlheroringtones;

/**
 * How a download of a stream server's status reports back.
 */
public final class Downloader {
    public interface DownloadListener {
        /**
         * A bad answer from the server of the given stream URL: -1 when it could not be reached,
         * -3 when its answer is not a status page.
         */
        void onResponse(String streamUrl, int result);

        /**
         * The status, or DownloadResult.none() after a bad answer.
         */
        void onResult(DownloadResult result);
    }
}
