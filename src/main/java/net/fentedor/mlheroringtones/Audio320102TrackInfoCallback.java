/*
 * Lookup callback for one item on an Audio320102 screen. It turns a possibly null TrackInfo into
 * the screen's shared trackInfo fields. It then sets showingTrackInfo, refreshes the views, and
 * replaces dialog 3 with dialog 2.
 */
package net.fentedor.mlheroringtones;

final class Audio320102TrackInfoCallback implements TrackInfoCallback
{
    final Audio320102 owner;
    final AudioItem item;

    Audio320102TrackInfoCallback(Audio320102 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before any field changes, and clearTrackInfo resets the screen's
        // state before the fields below are written.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Title and description always come from the item. Only artist, album and year depend on
        // trackinfo.
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // A null lookup result blanks these fields so no earlier track's values carry over.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set just before showDialog(2), after every trackInfo field has been filled.
        owner.showingTrackInfo = true;
        // The views refresh after the fields are filled, so they read this item's values rather
        // than the cleared ones.
        owner.refreshRingtoneViews();
        owner.showDialog(2);
    }
}
