/*
 * Background task that reads tag metadata from one asset's byte range with MediaMetadataRetriever.
 * On completion it hands the resulting TrackInfo, or null if reading threw, to the callback given
 * at construction.
 */
package net.fentedor.mlheroringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. The start offset and length limit the retriever
            // to the asset's own slice of the underlying file.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released and the descriptor closed whether reading succeeded or
            // threw. An IOException from close is only logged and does not change the value
            // already being returned.
            try {
                retriever.release();
                fds[0].close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}
