/*
 * Runnable that captures an Audio320105 screen and one item. When run, it resets the screen's
 * track-info state, fills the title and description from the item, sets showingTrackInfo, and
 * replaces dialog 3 with dialog 2.
 */
package net.fentedor.mlheroringtones;

/**
 * Shows track info using only the item's title and description, with every lookup field blank.
 */
final class Audio320105BasicInfoRunnable
        implements Runnable {

    Audio320105BasicInfoRunnable(Audio320105 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Unlike the lookup callback, this refreshes the view before the fields are filled.
        owner.refreshRingtoneViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    /**
     * Both fields are set once in the constructor and read only in run.
     */
    final Audio320105 owner;
    final AudioItem item;
}
