/*
 * Runnable bound to one Audio320089 screen and one item. When run, it fills the screen's shared
 * track-info fields from the item alone, with no metadata lookup, and then swaps dialog 3 for
 * dialog 2.
 */
package net.fentedor.mlheroringtones;

final class Audio320089BasicInfoRunnable
implements Runnable {
    final Audio320089 audio;
    final AudioItem item;

    Audio320089BasicInfoRunnable(Audio320089 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the track-info callback, but with only the item's title and
        // description. All other fields are blanked.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // Views are refreshed before the fields are filled, which is the reverse of the order in
        // Audio320089TrackInfoCallback.
        this.audio.refreshRingtoneViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
