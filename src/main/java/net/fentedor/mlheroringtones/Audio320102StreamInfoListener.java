package net.fentedor.mlheroringtones;

final class Audio320102StreamInfoListener implements Downloader.DownloadListener
{
    final Audio320102 owner;
    final AudioItem item;

    Audio320102StreamInfoListener(Audio320102 audio1, AudioItem auditem)
    {
        owner = audio1;
        item = auditem;
    }

    @Override
    public final void onResponse(String s, int code)
    {
        // Only codes -3 and -1 keep the text; other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onResult(DownloadResult dresult)
    {
        // The download result goes to the owner together with the item it was requested for.
        owner.showTrackInfo(item, dresult);
    }
}
