/*
 * Download listener bound to one Audio320105 screen and one item. Both are fixed at construction,
 * so every result it delivers is shown for that same item.
 */
package net.fentedor.mlheroringtones;

/**
 * Hands a finished download to showTrackInfo. For result codes -3 and -1 it also keeps the stream
 * URL in lastBadStreamUrl.
 */
final class Audio320105StreamInfoListener
        implements Downloader.DownloadListener {

    Audio320105StreamInfoListener(Audio320105 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResponse(String streamUrl, int result) {
        // All other result codes are ignored.
        switch (result) {
            case -3:
            case -1:
                // Each qualifying response overwrites the previous value, so only the most recent
                // URL remains.
                owner.lastBadStreamUrl = streamUrl;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    final Audio320105 owner;
    final AudioItem item;
}
