package net.fentedor.mlheroringtones;

/**
 * Hands a finished download to showTrackInfo. For result codes -3 and -1 it also keeps the status
 * text in lastBadHtml.
 */
final class Audio320105$16
        implements ShoutcastInfoTask.DownloadListener {

    Audio320105$16(Audio320105 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onStatus(String status, int result) {
        // All other result codes are ignored.
        switch (result) {
            case -3:
            case -1:
                owner.lastBadHtml = status;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio320105.showTrackInfo(owner, item, result);
    }

    final Audio320105 owner;
    final AudioItem item;
}
