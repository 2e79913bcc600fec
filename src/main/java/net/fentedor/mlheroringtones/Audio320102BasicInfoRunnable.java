/*
 * Runnable that shows the track-info dialog for one item on an Audio320102 screen without any
 * metadata lookup. It captures the screen and item at construction and writes straight into the
 * screen's trackInfo fields and showingTrackInfo flag.
 */
package net.fentedor.mlheroringtones;

final class Audio320102BasicInfoRunnable implements Runnable
{
    final Audio320102 owner;
    final AudioItem item;

    Audio320102BasicInfoRunnable(Audio320102 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Fallback without a lookup: the item's title and description are shown and the other
        // fields are blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Here the views refresh before the fields are filled, the reverse of the lookup
        // callback's order.
        owner.refreshRingtoneViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // Set only after every trackInfo field has been filled, just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
