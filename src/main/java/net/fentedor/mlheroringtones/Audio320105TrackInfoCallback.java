/*
 * Lookup callback for one item on an Audio320105 screen. The title and description always come
 * from the item, while artist, album and year come from the TrackInfo when one is returned. The
 * shoutcast field is always emptied.
 */
package net.fentedor.mlheroringtones;

/**
 * Fills the track-info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio320105TrackInfoCallback
        implements TrackInfoCallback {

    Audio320105TrackInfoCallback(Audio320105 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before any field changes.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier track do not
        // remain.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set before the views update and refresh so that both read the new
        // values.
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.refreshRingtoneViews();
        owner.showDialog(2);
    }

    final Audio320105 owner;
    final AudioItem item;
}
