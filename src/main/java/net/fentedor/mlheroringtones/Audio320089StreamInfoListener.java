/*
 * Download listener tied to one Audio320089 screen and one item. onResponse may record the stream
 * URL in the screen's lastBadStreamUrl depending on the result code. onResult forwards the
 * finished download, together with the item it was started for, to the screen's showTrackInfo.
 */
package net.fentedor.mlheroringtones;

final class Audio320089StreamInfoListener
implements Downloader.DownloadListener {
    final Audio320089 audio;
    final AudioItem item;

    Audio320089StreamInfoListener(Audio320089 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResponse(String streamUrl, int result) {
        switch (result) {
            // The two cases share one body by falling through. Only results -3 and -1 store the
            // stream URL in lastBadStreamUrl; other results leave it unchanged.
            case -3: 
            case -1: {
                this.audio.lastBadStreamUrl = streamUrl;
            }
        }
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // Result handling is delegated back to the owning activity for this item.
        this.audio.showTrackInfo(this.item, downloadResult);
    }
}
