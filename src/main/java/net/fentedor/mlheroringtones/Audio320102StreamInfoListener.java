/*
 * Download listener bound to one Audio320102 screen and one item, both fixed at construction. It
 * records a stream URL for certain response codes and forwards the final result to the screen.
 */
package net.fentedor.mlheroringtones;

final class Audio320102StreamInfoListener implements Downloader.DownloadListener
{
    final Audio320102 owner;
    final AudioItem item;

    Audio320102StreamInfoListener(Audio320102 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResponse(String streamUrl, int code)
    {
        // Only codes -3 and -1 keep the URL; other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            // Each qualifying response overwrites the previous value, so only the most recent URL
            // is kept.
            owner.lastBadStreamUrl = streamUrl;
            break;
        }
    }

    @Override
    public final void onResult(DownloadResult result)
    {
        // The download result goes to the owner together with the item it was requested for.
        owner.showTrackInfo(item, result);
    }
}
